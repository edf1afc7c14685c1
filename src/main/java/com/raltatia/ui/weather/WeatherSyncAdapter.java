/*
 * initializeSyncAdapter makes sure the sync account exists and asks ContentResolver for a sync,
 * and the system then runs onPerformSync on its own thread. That method reads the cached location
 * and fetches its forecast over HTTP. It turns each day in the "list" array into a row keyed by
 * location and UTC day, deletes rows for days before today, bulk-inserts the new rows and sends a
 * local broadcast. IO and parse failures stop before anything is deleted or stored. A
 * RemoteException can come from either provider call. Each kind of failure is recorded in
 * SyncResult differently.
 */
package com.raltatia.ui.weather;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.raltatia.ui.R;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.weather.WeatherContract.WeatherEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the daily forecast of the cached location (Utils.getCachedLocation) from the weather
 * service (R.string.weather_url), stores it through WeatherProvider and broadcasts
 * "com.raltatia.ui.service.WEATHER_SYNCED". Temperatures are kept in degrees Celsius.
 */
public class WeatherSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = WeatherSyncAdapter.class.getName();
    public static final String ACTION_WEATHER_SYNCED = "com.raltatia.ui.service.WEATHER_SYNCED";

    public WeatherSyncAdapter(Context context) {
        // With autoInitialize true, the adapter itself answers initialize requests by marking the
        // authority syncable.
        super(context, true);
    }

    /**
     * Asks the system for a sync now, under the app's sync account (created on first use).
     */
    public static void initializeSyncAdapter(Context context) {
        // The account is named after the app, and its type from R.string.sync_account_type ties it
        // to an authenticator.
        Account account = new Account(context.getString(R.string.app_name), context.getString(R.string.sync_account_type));
        // Does nothing when the account exists already
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        Bundle extras = new Bundle();
        // Expedited and manual together ask for the sync to run now, ahead of queued syncs and
        // regardless of backoff and the sync settings.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account, WeatherContract.CONTENT_AUTHORITY, extras);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        String location = Utils.getCachedLocation(getContext());
        // With no cached location nothing is fetched, the stored rows stay as they are and no
        // error is counted.
        if (TextUtils.isEmpty(location)) {
            return;
        }
        try {
            JSONObject forecast = fetch(location);
            JSONObject city = forecast.getJSONObject("city");
            JSONArray days = forecast.getJSONArray("list");
            ContentValues[] rows = new ContentValues[days.length()];
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                ContentValues row = new ContentValues();
                row.put(WeatherEntry.COLUMN_LOCATION_SETTING, location);
                // dt is in seconds, so it is scaled to milliseconds before being cut to the UTC
                // day. For example, dt 262800 becomes 262800000 ms, which normalizes to 259200000.
                row.put(WeatherEntry.COLUMN_DATE, WeatherContract.normalizeDate(day.getLong("dt") * 1000L));
                row.put(WeatherEntry.COLUMN_MAX_TEMP, day.getJSONObject("temp").getDouble("max"));
                // Only the first entry of a day's "weather" array gives its condition id. An empty
                // array throws JSONException and fails the whole sync.
                row.put(WeatherEntry.COLUMN_WEATHER_ID, day.getJSONArray("weather").getJSONObject(0).getInt("id"));
                // The city name and country come from the top-level "city" object and are repeated
                // on every row.
                row.put(WeatherEntry.COLUMN_CITY_NAME, city.getString("name"));
                row.put(WeatherEntry.COLUMN_COUNTRY_CODE, city.getString("country"));
                rows[i] = row;
            }
            // Days gone by are dropped
            provider.delete(WeatherEntry.CONTENT_URI, WeatherEntry.COLUMN_DATE + " < ?",
                    new String[]{Long.toString(WeatherContract.normalizeDate(System.currentTimeMillis()))});
            // WeatherProvider does not override bulkInsert, so the ContentProvider default inserts
            // row by row, and a repeated location and day replaces the older row. An empty list
            // still deletes past days, inserts nothing and broadcasts.
            provider.bulkInsert(WeatherEntry.CONTENT_URI, rows);
            // Sent only after both provider calls have returned, so receivers that query then see
            // the new rows.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_WEATHER_SYNCED));
        } catch (IOException e) {
            Log.e(TAG, "Could not fetch the forecast: " + e);
            // An IO exception counts as a soft error, which lets the sync manager retry later.
            syncResult.stats.numIoExceptions++;
        } catch (JSONException e) {
            Log.e(TAG, "Could not read the forecast: " + e);
            // A parse exception counts as a hard error, so the sync is not retried just for it.
            syncResult.stats.numParseExceptions++;
        } catch (RemoteException e) {
            Log.e(TAG, "Could not store the forecast: " + e);
            syncResult.databaseError = true;
        }
    }

    private JSONObject fetch(String location) throws IOException, JSONException {
        // The location is URL-encoded and appended as the q parameter: "San Jose,US" becomes
        // San+Jose%2CUS.
        URL url = new URL(getContext().getString(R.string.weather_url) + "?q=" + URLEncoder.encode(location, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // getResponseCode sends the request. Any status other than 200 becomes an IOException
            // and is counted like a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The body is read fully in 4096-byte chunks. The stream is closed here, and the
            // finally block disconnects even when reading or parsing fails.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Decoded as UTF-8; a body that is not a JSON object throws JSONException.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
