/*
 * Checks the channel guide sync from start to end against the fixture backend. Calling sync on the
 * updater starts the updater service. That service fills the guide content provider and notifies
 * observers of the events URI. The test then reads the provider's rows for three channels and for
 * every radio, and checks them against rules tied to the current clock, because programme and song
 * times depend on it. Last, it moves the main looper an hour ahead and checks that the updater
 * asks to sync again.
 */
package com.raltatia.ui.guide;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.raltatia.ui.guide.ChannelGuideContentProvider.CONTENT_URI_EVENTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelGuideUpdaterTest {

    private Backend mBackend;

    @Before
    public void setUp() {
        mBackend = Fixtures.backend();
        // The updater is a singleton that lives across tests, so mLastSynced is reset to -1 here;
        // this lets the first shouldSync assertion hold even if an earlier test already synced.
        ReflectionHelpers.setField(ChannelGuideUpdater.getInstance(), "mLastSynced", -1L);
    }

    @Test
    public void syncFillsTheGuideFromTheBackendAndNotifies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The anonymous observer needs a flag it can set and the waitFor lambda can read, and
        // captured locals must be effectively final, hence a one-element array.
        final boolean[] notified = {false};
        // With notifyForDescendants set to true, the observer also sees changes posted to URIs
        // below the events URI, not only to the URI itself.
        app.getContentResolver().registerContentObserver(CONTENT_URI_EVENTS, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });

        ChannelGuideUpdater updater = ChannelGuideUpdater.getInstance();
        assertTrue(updater.shouldSync());
        // The shadow application only records the service intent that sync sends, so nothing has
        // run yet; the test starts the recorded service itself below.
        updater.sync(app);
        assertFalse(updater.shouldSync());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChannelGuideUpdaterService.class.getName(), started.getComponent().getClassName());

        // Creating the service and delivering a start command runs the real update; waitFor then
        // blocks until the provider reports a change to the events URI.
        Robolectric.buildService(ChannelGuideUpdaterService.class, started).create().startCommand(0, 1);
        Fixtures.waitFor(() -> notified[0]);

        // Programmes and songs come from the clock: check the rules the rows follow.
        long now = System.currentTimeMillis() / 1000L;
        int recorded = 0;
        try (Cursor cursor = app.getContentResolver().query(CONTENT_URI_EVENTS, new String[]{"name", "start", "end", "status", "ppv", "channel_type", "ticket"},
                "channel_id IN (?, ?, ?)", new String[]{"1", "2", "11"}, "start")) {
            assertTrue(cursor.getCount() > 20);
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // This counts rows that carry a recording status; the check after the loop needs
                // at least 8 of them across the three channels.
                recorded += cursor.isNull(3) ? 0 : 1;
                long start = cursor.getLong(1);
                long end = cursor.getLong(2);
                // Each row must overlap the window from an hour ago to a day ahead. With now =
                // 100000, the end must be above 96400 and the start below 186400, so a row ending
                // at 96300 fails.
                assertTrue(end > now - 3600 && start < now + 24 * 3600);
                // Only "World Report" rows carry a status, and the clock picks which one: ended
                // gives READY, started but not ended gives RECORDING, not yet started gives
                // PENDING. For example, start = now - 60 and end = now + 600 gives RECORDING.
                // Every other name must have a null status.
                assertEquals(name.equals("World Report") ? end <= now ? "READY" : start <= now ? "RECORDING" : "PENDING" : null, cursor.getString(3));
                // Only "Match Day Live" is marked as pay-per-view; every other row must hold 0 in
                // this column.
                assertEquals(name.equals("Match Day Live") ? 1 : 0, cursor.getInt(4));
                assertEquals(0, cursor.getInt(6));
                // Only these two programme names belong to the "social" channel type; every other
                // row is "ott".
                assertEquals(name.equals("Town Hall") || name.equals("Open Mic") ? "social" : "ott", cursor.getString(5));
            }
        }
        assertTrue(recorded >= 8);
        JSONArray radios = mBackend.data().getJSONArray("radios");
        for (int i = 0; i < radios.length(); i++) {
            JSONObject radio = radios.getJSONObject(i);
            // Each radio's current song is addressed as a single event URI whose id is the radio
            // id plus 100000000.
            try (Cursor cursor = app.getContentResolver().query(ContentUris.withAppendedId(CONTENT_URI_EVENTS, radio.getInt("id") + 100000000),
                    new String[]{"id", "name", "img", "purchase_url", "start", "end"}, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                // The row must be the song playing right now: it started at or before now and ends
                // after it.
                assertTrue(cursor.getLong(4) <= now && now < cursor.getLong(5));
                JSONArray songs = radio.getJSONArray("songs");
                JSONObject song = null;
                for (int j = 0; j < songs.length(); j++) {
                    // This finds the backend song whose name matches the row; if names repeat, the
                    // last match in the list is the one kept.
                    if (songs.getJSONObject(j).getString("name").equals(cursor.getString(1))) {
                        song = songs.getJSONObject(j);
                    }
                }
                // optString with a null default means a song without purchase_url must have a null
                // purchase_url column.
                assertEquals(song.optString("purchase_url", null), cursor.getString(3));
            }
        }

        // One hour of main looper time is enough for shouldSync to report true again after a
        // completed sync.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(1));
        assertTrue(updater.shouldSync());
    }
}
