/*
 * Exercises ChannelGuideContentProvider through the application's ContentResolver under
 * Robolectric, across its events, requests, dvrs and last-modified URIs. It checks that bulk
 * inserts replace rows by id, that an event query joins each event's recording status, that
 * last-modified sums up modified times, id range and count, that a batch is all-or-nothing, that
 * item URIs add their id to the caller's selection, and which URI and operation pairs are refused
 * with IllegalArgumentException. The event and dvr helpers build full rows so tests vary only id,
 * name, modified and status.
 */
package com.raltatia.ui.guide;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.raltatia.ui.guide.ChannelGuideContentProvider.CONTENT_URI_DVRS;
import static com.raltatia.ui.guide.ChannelGuideContentProvider.CONTENT_URI_EVENTS;
import static com.raltatia.ui.guide.ChannelGuideContentProvider.CONTENT_URI_LAST_MODIFIED;
import static com.raltatia.ui.guide.ChannelGuideContentProvider.CONTENT_URI_REQUESTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ChannelGuideContentProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Every event is on channel 1, spans 1000 to 2000 and has ppv true; only id, name and modified
     * vary.
     */
    private static ContentValues event(long id, String name, long modified) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("channel_id", 1);
        values.put("channel_type", "ott");
        values.put("name", name);
        values.put("description", "");
        values.put("start", 1000);
        values.put("end", 2000);
        values.put("img", "");
        values.put("ppv", true);
        values.put("ticket", false);
        values.put("modified", modified);
        return values;
    }

    /**
     * A recording is keyed by its event_id, which is also the id in its item URI.
     */
    private static ContentValues dvr(long eventId, String status) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("status", status);
        return values;
    }

    private String names(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder names = new StringBuilder();
        // Sorted by id, so the names come in id order; the cursor is closed by try-with-resources.
        try (Cursor cursor = mResolver.query(uri, new String[]{"name"}, selection, selectionArgs, "id")) {
            while (cursor.moveToNext()) {
                // Names are joined by commas with none before the first; no rows give "".
                names.append(names.length() > 0 ? "," : "").append(cursor.getString(0));
            }
        }
        return names.toString();
    }

    /**
     * Passes only if the call throws IllegalArgumentException; any other exception propagates and
     * fails the test, and a normal return fails with "accepted".
     */
    private static void assertRejected(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void bulkInsertsReplaceByIdAndEventsJoinTheirRecordings() {
        // On an empty table the aggregate row still exists: count 0 and a null modified.
        try (Cursor empty = mResolver.query(CONTENT_URI_LAST_MODIFIED, new String[]{"cnt", "modified"}, null, null, null)) {
            empty.moveToFirst();
            assertEquals(0, empty.getInt(0));
            assertTrue(empty.isNull(1));
        }

        // bulkInsert returns the number of rows written, here 3.
        assertEquals(3, mResolver.bulkInsert(CONTENT_URI_EVENTS, new ContentValues[]{event(7, "old", 10), event(8, "b", 30), event(9, "c", 20)}));
        // Re-inserting id 7 replaces its row instead of failing on the duplicate: its name becomes
        // "a" and the table keeps 3 rows.
        assertEquals(1, mResolver.bulkInsert(CONTENT_URI_EVENTS, new ContentValues[]{event(7, "a", 10)}));
        // Both rows are for event 8 and the second replaces the first, so the join later reads
        // READY; the count still counts both writes.
        assertEquals(2, mResolver.bulkInsert(CONTENT_URI_DVRS, new ContentValues[]{dvr(8, "PENDING"), dvr(8, "READY")}));

        try (Cursor cursor = mResolver.query(CONTENT_URI_EVENTS, new String[]{"id", "name", "ppv", "status"}, null, null, "id")) {
            assertEquals(3, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("a", cursor.getString(1));
            // ppv stored as true reads back as integer 1.
            assertEquals(1, cursor.getInt(2));
            // Event 7 has no recording, so its joined status is null.
            assertTrue(cursor.isNull(3));
            cursor.moveToNext();
            assertEquals("READY", cursor.getString(3));
        }
        assertEquals("b", names(ContentUris.withAppendedId(CONTENT_URI_EVENTS, 8), null, null));

        try (Cursor cursor = mResolver.query(CONTENT_URI_LAST_MODIFIED, new String[]{"modified", "min_id", "max_id", "cnt"}, null, null, null)) {
            cursor.moveToFirst();
            // The columns carry the names asked for.
            assertEquals("30,7,9,3", cursor.getLong(cursor.getColumnIndexOrThrow("modified")) + "," + cursor.getLong(cursor.getColumnIndexOrThrow("min_id"))
                    + "," + cursor.getLong(cursor.getColumnIndexOrThrow("max_id")) + "," + cursor.getLong(cursor.getColumnIndexOrThrow("cnt")));
        }
    }

    @Test
    public void aBadRowAbortsItsWholeBatch() {
        // A row without name fails; the resolver's exception type is not narrowed, hence the
        // RuntimeException catch.
        ContentValues noName = event(2, "x", 1);
        noName.remove("name");
        try {
            mResolver.bulkInsert(CONTENT_URI_EVENTS, new ContentValues[]{event(1, "a", 1), noName});
            fail("accepted");
        } catch (RuntimeException expected) {
        }
        // The valid row 1 from the same batch is gone too, so the batch was undone as a whole.
        assertEquals("", names(CONTENT_URI_EVENTS, null, null));

        // An empty row is refused on requests, and bulk inserts to an item URI are refused
        // outright.
        assertRejected(() -> mResolver.bulkInsert(CONTENT_URI_REQUESTS, new ContentValues[]{new ContentValues()}));
        assertRejected(() -> mResolver.bulkInsert(ContentUris.withAppendedId(CONTENT_URI_EVENTS, 1), new ContentValues[]{event(1, "a", 1)}));
    }

    @Test
    public void insertAnswersRelativeUrisAndOnlyOnCollections() {
        // insert answers a URI relative to the provider, "events/5", not a full content URI.
        assertEquals("events/5", mResolver.insert(CONTENT_URI_EVENTS, event(5, "a", 1)).toString());
        // A second insert of id 5 answers with -1 as its id, unlike bulkInsert, which replaced id
        // 7 above.
        assertEquals("events/-1", mResolver.insert(CONTENT_URI_EVENTS, event(5, "again", 1)).toString());
        ContentValues request = new ContentValues();
        request.put("id", 3);
        assertEquals("requests/3", mResolver.insert(CONTENT_URI_REQUESTS, request).toString());
        // A dvr row's URI carries its event_id, 5.
        assertEquals("dvrs/5", mResolver.insert(CONTENT_URI_DVRS, dvr(5, "RECORDING")).toString());

        assertRejected(() -> mResolver.insert(ContentUris.withAppendedId(CONTENT_URI_EVENTS, 6), event(6, "b", 1)));
        assertRejected(() -> mResolver.insert(CONTENT_URI_LAST_MODIFIED, event(6, "b", 1)));
    }

    @Test
    public void itemUpdatesAndDeletesAddTheCallersSelection() {
        mResolver.bulkInsert(CONTENT_URI_EVENTS, new ContentValues[]{event(1, "a", 1), event(2, "b", 2), event(3, "c", 3)});
        mResolver.bulkInsert(CONTENT_URI_DVRS, new ContentValues[]{dvr(1, "PENDING"), dvr(2, "PENDING")});
        Uri event2 = ContentUris.withAppendedId(CONTENT_URI_EVENTS, 2);

        ContentValues purchase = new ContentValues();
        purchase.put("purchase_url", "https://shop/b");
        // The item id is ANDed with the caller's selection: event 2 has modified 2, so "modified >
        // 2" matches nothing and 0 rows change.
        assertEquals(0, mResolver.update(event2, purchase, "modified > ?", new String[]{"2"}));
        assertEquals(1, mResolver.update(event2, purchase, null, null));
        try (Cursor cursor = mResolver.query(event2, new String[]{"purchase_url"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("https://shop/b", cursor.getString(0));
        }
        ContentValues ready = new ContentValues();
        ready.put("status", "READY");
        assertEquals(1, mResolver.update(ContentUris.withAppendedId(CONTENT_URI_DVRS, 2), ready, null, null));
        // On the collection URI with no selection, both recordings, of events 1 and 2, are
        // updated.
        assertEquals(2, mResolver.update(CONTENT_URI_DVRS, ready, null, null));

        // Name "a" belongs to event 1, so combined with id 2 it matches no row.
        assertEquals(0, mResolver.delete(event2, "name = ?", new String[]{"a"}));
        assertEquals(1, mResolver.delete(event2, "name = ?", new String[]{"b"}));
        assertEquals(1, mResolver.delete(ContentUris.withAppendedId(CONTENT_URI_DVRS, 1), null, null));
        // Event 2 is already deleted, so only events 1 and 3 remain to remove.
        assertEquals(2, mResolver.delete(CONTENT_URI_EVENTS, null, null));
        assertEquals("", names(CONTENT_URI_EVENTS, null, null));

        // The last-modified URI answers only queries; delete and update on it are refused.
        assertRejected(() -> mResolver.delete(CONTENT_URI_LAST_MODIFIED, null, null));
        assertRejected(() -> mResolver.update(CONTENT_URI_LAST_MODIFIED, ready, null, null));
    }

    @Test
    public void typesByUri() {
        // Collection types use the plural table name, item types the singular.
        assertEquals("vnd.android.cursor.dir/events", mResolver.getType(CONTENT_URI_EVENTS));
        assertEquals("vnd.android.cursor.item/event", mResolver.getType(ContentUris.withAppendedId(CONTENT_URI_EVENTS, 1)));
        assertEquals("vnd.android.cursor.dir/requests", mResolver.getType(CONTENT_URI_REQUESTS));
        assertEquals("vnd.android.cursor.item/request", mResolver.getType(ContentUris.withAppendedId(CONTENT_URI_REQUESTS, 1)));
        assertEquals("vnd.android.cursor.dir/dvrs", mResolver.getType(CONTENT_URI_DVRS));
        assertEquals("vnd.android.cursor.item/dvr", mResolver.getType(ContentUris.withAppendedId(CONTENT_URI_DVRS, 1)));
        assertRejected(() -> mResolver.getType(CONTENT_URI_LAST_MODIFIED));
        // A path segment that is not a numeric id matches no URI and is refused.
        assertRejected(() -> mResolver.query(Uri.withAppendedPath(CONTENT_URI_EVENTS, "x"), null, null, null, null));
    }
}
