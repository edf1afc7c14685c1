/*
 * Serves a SQLite store of guide events, DVR requests and DVR statuses through content URIs. Each
 * operation matches the URI to a code with sURIMatcher, picks the table, and for a "/#" URI adds
 * an id condition before running against the database from ChannelGuideDbHelper. Listing all
 * events joins each event to its dvrs row by event id, and the last_modified URI returns one row
 * of aggregates over events. bulkInsert writes events or DVR statuses in a single transaction
 * through one compiled INSERT OR REPLACE statement, while the other writes go straight to
 * SQLiteDatabase.
 */
package com.raltatia.ui.guide;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ChannelGuideContentProvider extends ContentProvider {

    /**
     * The authority shared by every content URI below and by every matcher registration.
     */
    private static final String AUTHORITY = "com.milotv.live.guide.contentprovider";

    private ChannelGuideDbHelper mChannelGuideDbHelper;

    public static final Uri CONTENT_URI_EVENTS = Uri.parse("content://" + AUTHORITY + "/events");
    public static final Uri CONTENT_URI_REQUESTS = Uri.parse("content://" + AUTHORITY + "/requests");
    public static final Uri CONTENT_URI_DVRS = Uri.parse("content://" + AUTHORITY + "/dvrs");
    public static final Uri CONTENT_URI_LAST_MODIFIED = Uri.parse("content://" + AUTHORITY + "/last_modified");

    /**
     * MIME types returned by getType: dir types for whole tables, item types for a single "/#"
     * row.
     */
    public static final String CONTENT_TYPE_EVENTS = "vnd.android.cursor.dir/events";
    public static final String CONTENT_ITEM_TYPE_EVENTS = "vnd.android.cursor.item/event";

    public static final String CONTENT_TYPE_REQUESTS = "vnd.android.cursor.dir/requests";
    public static final String CONTENT_ITEM_TYPE_REQUESTS = "vnd.android.cursor.item/request";

    public static final String CONTENT_TYPE_DVRS = "vnd.android.cursor.dir/dvrs";
    public static final String CONTENT_ITEM_TYPE_DVRS = "vnd.android.cursor.item/dvr";

    /**
     * Match codes returned by sURIMatcher; each must stay distinct so the switch statements pick
     * one table.
     */
    private static final int ALL_EVENTS = 10;
    private static final int EVENT_ID = 20;

    private static final int ALL_REQUESTS = 30;
    private static final int REQUEST_ID = 40;

    private static final int ALL_DVRS = 50;
    private static final int DVR_ID = 60;

    private static final int LAST_MODIFIED = 70;

    /**
     * The "#" pattern matches only a numeric segment, so "events/abc" gets NO_MATCH and every
     * method throws IllegalArgumentException for it.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, "events", ALL_EVENTS);
        sURIMatcher.addURI(AUTHORITY, "events/#", EVENT_ID);
        sURIMatcher.addURI(AUTHORITY, "requests", ALL_REQUESTS);
        sURIMatcher.addURI(AUTHORITY, "requests/#", REQUEST_ID);
        sURIMatcher.addURI(AUTHORITY, "dvrs", ALL_DVRS);
        sURIMatcher.addURI(AUTHORITY, "dvrs/#", DVR_ID);
        sURIMatcher.addURI(AUTHORITY, "last_modified", LAST_MODIFIED);
    }

    @Override
    public boolean onCreate() {
        mChannelGuideDbHelper = new ChannelGuideDbHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int uriType = sURIMatcher.match(uri);

        switch (uriType) {
            case ALL_EVENTS:
                // Events with no dvrs row still appear, with NULL in the dvrs columns, so one
                // query gives both guide data and recording status.
                queryBuilder.setTables("events LEFT JOIN dvrs ON events.id = dvrs.event_id");
                break;

            case EVENT_ID:
                // The "#" match guarantees a numeric segment, so events/42 becomes "id=42", and
                // the query builder ANDs it with any caller selection.
                queryBuilder.appendWhere("id=" + uri.getLastPathSegment());
                queryBuilder.setTables("events");
                break;

            case ALL_REQUESTS:
                queryBuilder.setTables("requests");
                break;

            case REQUEST_ID:
                queryBuilder.appendWhere("id=" + uri.getLastPathSegment());
                queryBuilder.setTables("requests");
                break;

            case ALL_DVRS:
                queryBuilder.setTables("dvrs");
                break;

            case DVR_ID:
                // DVR rows are addressed by event id, not their own id: dvrs/42 returns the status
                // row for event 42.
                queryBuilder.appendWhere("event_id=" + uri.getLastPathSegment());
                queryBuilder.setTables("dvrs");
                break;

            case LAST_MODIFIED:
                // Aggregate statistics over all stored events
                queryBuilder.setTables("events");
                // Each requested key is replaced with its aggregate expression, named by the key,
                // and a null projection selects all four. On an empty table the MAX and MIN
                // columns are NULL and cnt is 0.
                Map<String, String> projectionMap = new HashMap<>();
                projectionMap.put("modified", "MAX(modified) AS modified");
                projectionMap.put("min_id", "MIN(id) AS min_id");
                projectionMap.put("max_id", "MAX(id) AS max_id");
                projectionMap.put("cnt", "COUNT(id) AS cnt");
                queryBuilder.setProjectionMap(projectionMap);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = mChannelGuideDbHelper.getWritableDatabase();
        // With no GROUP BY, the aggregate projection of last_modified returns exactly one row.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Observers of this URI are notified through the returned cursor whenever a change is
        // reported for it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Whole-table URIs map to dir types and "/#" URIs to item types; any other URI throws.
        int uriType = sURIMatcher.match(uri);

        switch (uriType) {
            case ALL_EVENTS:
                return CONTENT_TYPE_EVENTS;

            case EVENT_ID:
                return CONTENT_ITEM_TYPE_EVENTS;

            case ALL_REQUESTS:
                return CONTENT_TYPE_REQUESTS;

            case REQUEST_ID:
                return CONTENT_ITEM_TYPE_REQUESTS;

            case ALL_DVRS:
                return CONTENT_TYPE_DVRS;

            case DVR_ID:
                return CONTENT_ITEM_TYPE_DVRS;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mChannelGuideDbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value goes into
        // the returned path unchanged.
        long id = 0;
        String base = "";

        switch (uriType) {
            // Only whole-table URIs are accepted for inserts; inserting into events/5 throws.
            case ALL_EVENTS:
                id = sqlDB.insert("events", null, contentValues);
                base = "events";
                break;

            case ALL_REQUESTS:
                id = sqlDB.insert("requests", null, contentValues);
                base = "requests";
                break;

            case ALL_DVRS:
                id = sqlDB.insert("dvrs", null, contentValues);
                base = "dvrs";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // For example, an event stored as row 7 returns the path "events/7".
        return Uri.parse(base + "/" + id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase sqlDB = mChannelGuideDbHelper.getWritableDatabase();
        int uriType = sURIMatcher.match(uri);
        int rowsAffected = 0;

        switch (uriType) {
            case ALL_EVENTS:
                try {
                    // The batch commits only if every row binds and inserts; a throw, such as a
                    // missing key unboxed from null, skips setTransactionSuccessful and
                    // endTransaction rolls back the whole batch.
                    sqlDB.beginTransaction();

                    // REPLACE means a row that conflicts with an existing key overwrites it, so
                    // reloading the same events updates them rather than failing the batch.
                    String sqlInsertEvent = "INSERT OR REPLACE INTO events" +
                            " (id" +
                            ", channel_id" +
                            ", channel_type" +
                            ", name" +
                            ", description" +
                            ", start" +
                            ", end" +
                            ", img" +
                            ", ppv" +
                            ", ticket" +
                            ", modified" +
                            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                    // Compiled once and rebound for each row, avoiding a fresh SQL parse per
                    // event.
                    SQLiteStatement sqLiteStatement = sqlDB.compileStatement(sqlInsertEvent);

                    for (ContentValues cv : values) {
                        // Clearing keeps values bound for the previous row from leaking into this
                        // one.
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindLong(1, cv.getAsLong("id"));
                        sqLiteStatement.bindLong(2, cv.getAsLong("channel_id"));
                        sqLiteStatement.bindString(3, cv.getAsString("channel_type"));
                        sqLiteStatement.bindString(4, cv.getAsString("name"));
                        sqLiteStatement.bindString(5, cv.getAsString("description"));
                        sqLiteStatement.bindLong(6, cv.getAsLong("start"));
                        sqLiteStatement.bindLong(7, cv.getAsLong("end"));
                        sqLiteStatement.bindString(8, cv.getAsString("img"));

                        // SQLite has no boolean type, so the flag is stored as 1 or 0; a missing
                        // ppv or ticket value unboxes null and aborts the batch.
                        if (cv.getAsBoolean("ppv")) {
                            sqLiteStatement.bindLong(9, 1);
                        } else {
                            sqLiteStatement.bindLong(9, 0);
                        }

                        if (cv.getAsBoolean("ticket")) {
                            sqLiteStatement.bindLong(10, 1);
                        } else {
                            sqLiteStatement.bindLong(10, 0);
                        }

                        sqLiteStatement.bindLong(11, cv.getAsLong("modified"));

                        sqLiteStatement.executeInsert();
                    }
                    sqLiteStatement.close();

                    // This counts input rows, replacements included; an empty array returns 0 and
                    // commits an empty transaction.
                    rowsAffected = values.length;
                    sqlDB.setTransactionSuccessful();
                } finally {
                    sqlDB.endTransaction();
                }
                break;

            case ALL_DVRS:
                try {
                    sqlDB.beginTransaction();

                    // The same upsert pattern stores one status string per event id.
                    String sqlInsertDvr = "INSERT OR REPLACE INTO dvrs" +
                            " (event_id" +
                            ", status" +
                            ") VALUES (?, ?)";

                    SQLiteStatement sqLiteStatement = sqlDB.compileStatement(sqlInsertDvr);

                    for (ContentValues cv : values) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindLong(1, cv.getAsLong("event_id"));
                        sqLiteStatement.bindString(2, cv.getAsString("status"));

                        sqLiteStatement.executeInsert();
                    }
                    sqLiteStatement.close();

                    rowsAffected = values.length;
                    sqlDB.setTransactionSuccessful();
                } finally {
                    sqlDB.endTransaction();
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsAffected;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mChannelGuideDbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        String id;

        switch (uriType) {
            case ALL_EVENTS:
                // A null selection deletes every row in the table.
                rowsDeleted = sqlDB.delete("events", selection, selectionArgs);
                break;

            case EVENT_ID:
                id = uri.getLastPathSegment();

                // For example, events/42 with selection "start < ?" deletes with "id = 42 AND
                // start < ?", and the caller's arguments still bind to its placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("events", "id = " + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("events", "id = " + id + " AND " + selection, selectionArgs);
                }
                break;

            case ALL_REQUESTS:
                rowsDeleted = sqlDB.delete("requests", selection, selectionArgs);
                break;

            case REQUEST_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("requests", "id = " + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("requests", "id = " + id + " AND " + selection, selectionArgs);
                }
                break;

            case ALL_DVRS:
                rowsDeleted = sqlDB.delete("dvrs", selection, selectionArgs);
                break;

            case DVR_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    // DVR rows are matched on event_id, as in query.
                    rowsDeleted = sqlDB.delete("dvrs", "event_id = " + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("dvrs", "event_id = " + id + " AND " + selection, selectionArgs);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mChannelGuideDbHelper.getWritableDatabase();
        int rowsUpdated = 0;
        String id;

        switch (uriType) {
            case ALL_EVENTS:
                // A null selection updates every row in the table.
                rowsUpdated = sqlDB.update("events", values, selection, selectionArgs);
                break;

            case EVENT_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("events", values, "id = " + id, null);
                } else {
                    rowsUpdated = sqlDB.update("events", values, "id = " + id + " AND " + selection, selectionArgs);
                }
                break;

            case ALL_REQUESTS:
                rowsUpdated = sqlDB.update("requests", values, selection, selectionArgs);
                break;

            case REQUEST_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("requests", values, "id = " + id, null);
                } else {
                    rowsUpdated = sqlDB.update("requests", values, "id = " + id + " AND " + selection, selectionArgs);
                }
                break;

            case ALL_DVRS:
                rowsUpdated = sqlDB.update("dvrs", values, selection, selectionArgs);
                break;

            case DVR_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    // As in delete, the DVR id in the path is the event id.
                    rowsUpdated = sqlDB.update("dvrs", values, "event_id = " + id, null);
                } else {
                    rowsUpdated = sqlDB.update("dvrs", values, "event_id = " + id + " AND " + selection, selectionArgs);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsUpdated;
    }
}
