/*
 * Serves forecast rows from a single SQLite table that an inline SQLiteOpenHelper creates on first
 * open. query ignores the caller's selection and filters on the URI's location and date
 * parameters. insert and delete go straight to the table, and update always throws. The table's
 * UNIQUE constraint with REPLACE is what turns a repeated sync of the same day into an overwrite.
 */
package com.raltatia.ui.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.raltatia.ui.weather.WeatherContract.WeatherEntry;

/**
 * The forecast rows of WeatherContract, in a SQLite database. A later row for the same location
 * and day replaces the earlier one.
 */
public class WeatherProvider extends ContentProvider {

    private static final String TABLE = "weather";

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Creating the helper opens nothing yet; the database file is created or opened on the
        // first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new SQLiteOpenHelper(getContext(), "weather.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // For a location and normalized date that are already stored, ON CONFLICT REPLACE
                // deletes the old row before inserting the new one, so insertOrThrow does not fail
                // on a repeated day.
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + WeatherEntry.COLUMN_LOCATION_SETTING + " TEXT NOT NULL, "
                        + WeatherEntry.COLUMN_DATE + " INTEGER NOT NULL, "
                        + WeatherEntry.COLUMN_MAX_TEMP + " REAL NOT NULL, "
                        + WeatherEntry.COLUMN_WEATHER_ID + " INTEGER NOT NULL, "
                        + WeatherEntry.COLUMN_CITY_NAME + " TEXT NOT NULL, "
                        + WeatherEntry.COLUMN_COUNTRY_CODE + " TEXT NOT NULL, "
                        + "UNIQUE (" + WeatherEntry.COLUMN_LOCATION_SETTING + ", " + WeatherEntry.COLUMN_DATE + ") ON CONFLICT REPLACE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The rows of the location and day that the URI names (WeatherEntry.buildWeatherLocationWithDate).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The selection and selectionArgs passed in are not used. The two URI parameters fill the
        // placeholders, so location "Paris,FR" and date d match only that one day's row.
        return mOpenHelper.getReadableDatabase().query(TABLE, projection,
                WeatherEntry.COLUMN_LOCATION_SETTING + " = ? AND " + WeatherEntry.COLUMN_DATE + " = ?",
                new String[]{uri.getQueryParameter(WeatherEntry.COLUMN_LOCATION_SETTING), uri.getQueryParameter(WeatherEntry.COLUMN_DATE)},
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow raises SQLException when the insert fails. The URI returned is the one
        // given, not a URI for the new row.
        mOpenHelper.getWritableDatabase().insertOrThrow(TABLE, null, values);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The caller's selection is applied as given; WeatherSyncAdapter uses it to drop rows
        // dated before today.
        return mOpenHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Forecast rows are replaced, not updated");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
