/*
 * Drives DvrPlaybackActivity under Robolectric with the fixture backend, either by a recording id
 * the screen fetches or by a whole Dvr passed in the intent. It checks the details shown for each
 * status, that the player is built only while the screen is resumed and rebuilt when the network
 * returns, that the route button casts the recording through VideoCastManager, and that failures
 * start DvrLibraryActivity as a new task. Private fields of the activity, the cast manager and the
 * player are read with ReflectionHelpers, so renaming those fields breaks these tests.
 */
package com.raltatia.ui.dvr;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.stub.backend.Backend;
import com.raltatia.stub.host.PlayServicesShadow;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.model.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static com.raltatia.ui.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DvrPlaybackActivityTest {

    private Backend mBackend;

    @Before
    public void setUp() {
        mBackend = Fixtures.backend();
        // DvrProvider is a shared singleton; clearing it keeps requests recorded by one test out
        // of another's getRequests.
        DvrProvider.getInstance().clear();
    }

    private static DvrPlaybackActivity play(Intent intent) {
        // setup() runs create through resume, so the returned activity is already showing.
        return Robolectric.buildActivity(DvrPlaybackActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), DvrPlaybackActivity.class)).setup().get();
    }

    private static boolean shown(DvrPlaybackActivity activity, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A recording of an hour that started the given minutes ago, with a playlist of this machine. */
    private static Dvr recording(DvrStatus status, int minutesAgo, String playlist) {
        Event event = new Event(7, "Evening News");
        // Start is in Unix seconds: minutesAgo 30 puts it 1800 seconds back, half of the
        // 3600-second event; a negative value puts the start in the future.
        event.setStart((int) (System.currentTimeMillis() / 1000L) - minutesAgo * 60);
        event.setDuration(3600);
        Dvr dvr = new Dvr(event, new Dvr.Channel(1, "News 24", Backend.BASE + "/media/img/news_24.png"), status);
        // Both URLs point at the fixture backend; playlist is a path such as "/media/dvr/1.m3u8".
        Dvr.Video video = new Dvr.Video(Backend.BASE + "/media/img/world_report.png", Backend.BASE + playlist);
        video.setDuration(3600);
        dvr.setVideo(video);
        return dvr;
    }

    /** The library, started anew as the only screen, or null. */
    private static Intent redirect(DvrPlaybackActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the last one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent != null) {
            assertEquals(DvrLibraryActivity.class.getName(), intent.getComponent().getClassName());
            // The flags must be exactly these two, so the library replaces the whole task rather
            // than stacking on the playback screen.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        }
        return intent;
    }

    @Test
    public void playsARecordingFetchedById() throws Exception {
        final DvrPlaybackActivity activity = play(new Intent().putExtra(DvrPlaybackActivity.ARG_DVR_ITEM_ID, 1));
        // Details arrive only after the fetch by id, so the test waits on the name before reading
        // the other fields.
        Fixtures.waitFor(() -> "World Report".equals(text(activity, R.id.selected_video_name)));
        assertEquals("News 24", text(activity, R.id.selected_dvr_item_channel));
        assertEquals("1:00:00", text(activity, R.id.selected_dvr_item_time_duration));
        // Fetching by id leaves a request for id 1 in DvrProvider, marked READY.
        assertEquals(DvrStatus.READY, DvrProvider.getInstance().getRequests().get(1).getStatus());

        // The player loads the recording's playlist and is ready: the spinner goes, no redirect.
        Fixtures.waitFor(() -> !shown(activity, R.id.buffering));
        assertNull(redirect(activity));
    }

    @Test
    public void theRouteButtonCastsTheRecording() throws Exception {
        // The Play Services shadow lets the cast manager connect; the finally block resets it and
        // disconnects so later tests start without a session.
        PlayServicesShadow.install();
        VideoCastManager cast = VideoCastManager.getInstance();
        try {
            final DvrPlaybackActivity activity = play(new Intent().putExtra(DvrPlaybackActivity.ARG_DVR_ITEM_ID, 1));
            Fixtures.waitFor(() -> shown(activity, R.id.media_route_button));
            activity.findViewById(R.id.media_route_button).performClick();
            // Loading on the remote player is asynchronous, hence the wait before reading its
            // media information.
            Fixtures.waitFor(cast::isRemoteMediaLoaded);
            assertEquals(Backend.BASE + "/media/dvr/1.m3u8", cast.getRemoteMediaInformation().getContentId());
            assertEquals("World Report", cast.getRemoteMediaInformation().getMetadata().getString(MediaMetadata.KEY_TITLE));
        } finally {
            PlayServicesShadow.reset();
            cast.disconnect();
        }
    }

    @Test
    public void thePlayerIsBuiltOnlyWhileShownAndOnceAtATime() throws Exception {
        PlayServicesShadow.install();
        try {
            // Left before the recording came, the screen builds its player once it is back.
            ActivityController<DvrPlaybackActivity> controller;
            // Holding the backend's lock keeps the recording from arriving until the screen has
            // been paused.
            synchronized (mBackend) {
                controller = Robolectric.buildActivity(DvrPlaybackActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                        DvrPlaybackActivity.class).putExtra(DvrPlaybackActivity.ARG_DVR_ITEM_ID, 1)).setup().pause();
            }
            // The sleep lets the backend answer once the lock is released, and idle runs the
            // main-thread work that follows; the player must still be absent because the screen is
            // paused.
            Thread.sleep(300);
            shadowOf(getMainLooper()).idle();
            assertNull(player(controller.get()));
            DvrPlaybackActivity activity = controller.resume().get();
            // Resuming must build the player from the recording already fetched.
            Fixtures.waitFor(() -> player(activity) != null);

            // Back online, a new player and cast consumer take the place of the old ones.
            Object first = player(activity);
            // mConsumers is the cast manager's private consumer list; equal sizes before and after
            // show the old consumer was removed as the new one was added.
            List<?> consumers = ReflectionHelpers.getField(VideoCastManager.getInstance(), "mConsumers");
            int listening = consumers.size();
            ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
            NetworkInfo online = connectivity.getActiveNetworkInfo();
            // Clearing the active network and broadcasting CONNECTIVITY_ACTION makes the screen
            // see it is offline; restoring it and broadcasting again makes it see it is back
            // online.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(getMainLooper()).idle();
            shadowOf(connectivity).setActiveNetworkInfo(online);
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Fixtures.waitFor(() -> {
                // Each poll advances the main looper by a second, letting delayed work run, until
                // the field holds a different player object.
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
                return player(activity) != first;
            });
            assertEquals(listening, consumers.size());
            // listeners is the old player's private listener list; empty shows its listeners were
            // removed when it was replaced.
            assertTrue(((List<?>) ReflectionHelpers.getField(first, "listeners")).isEmpty());
        } finally {
            PlayServicesShadow.reset();
        }
    }

    private static Object player(DvrPlaybackActivity activity) {
        // Null while no player has been built.
        return ReflectionHelpers.getField(activity, "mSimpleExoPlayer");
    }

    @Test
    public void theDetailsFollowTheRecordingsStatus() throws Exception {
        // READY and started 120 minutes ago: a finished hour, shown as duration "1:00:00" with
        // date and first delimiter but no progress bar.
        DvrPlaybackActivity ready = play(new Intent().putExtra(DvrPlaybackActivity.ARG_DVR_ITEM, recording(DvrStatus.READY, 120, "/media/dvr/1.m3u8")));
        assertEquals("1:00:00", text(ready, R.id.selected_dvr_item_time_duration));
        assertTrue(shown(ready, R.id.selected_dvr_item_date) && shown(ready, R.id.selected_dvr_item_delimiter1));
        assertTrue(!shown(ready, R.id.selected_dvr_item_delimiter2) && !shown(ready, R.id.selected_dvr_item_progress));

        for (DvrStatus status : new DvrStatus[]{DvrStatus.FAILED, DvrStatus.PENDING}) {
            // Starting 60 minutes ahead, FAILED and PENDING both show a range of two clock times,
            // each followed by one more word, instead of a duration.
            DvrPlaybackActivity other = play(new Intent().putExtra(DvrPlaybackActivity.ARG_DVR_ITEM, recording(status, -60, "/media/dvr/1.m3u8")));
            assertTrue(text(other, R.id.selected_dvr_item_time_duration).matches("\\d\\d:\\d\\d \\S+ - \\d\\d:\\d\\d \\S+"));
            assertTrue(shown(other, R.id.selected_dvr_item_date) && !shown(other, R.id.selected_dvr_item_progress));
        }

        // A recording under way shows how far it got instead of its date; a missing description
        // reads as such.
        Dvr half = recording(DvrStatus.RECORDING, 30, "/media/dvr/1.m3u8");
        half.getEvent().setDescription("");
        DvrPlaybackActivity recording = play(new Intent().putExtra(DvrPlaybackActivity.ARG_DVR_ITEM, half));
        assertTrue(!shown(recording, R.id.selected_dvr_item_date) && !shown(recording, R.id.selected_dvr_item_delimiter1));
        assertTrue(shown(recording, R.id.selected_dvr_item_delimiter2) && shown(recording, R.id.selected_dvr_item_progress));
        // 30 of the event's 60 minutes have passed, so progress reads 50.
        assertEquals(50, ((ProgressBar) recording.findViewById(R.id.selected_dvr_item_progress)).getProgress());
        assertEquals("No description available.", text(recording, R.id.selected_video_description));
    }

    @Test
    public void errorsLeadBackToTheLibrary() throws Exception {
        // No recording asked for
        assertTrue(redirect(play(new Intent())) != null);

        // One the server doesn't know, and one still recording, which has nothing to play yet
        for (int id : new int[]{99, 3}) {
            final DvrPlaybackActivity activity = play(new Intent().putExtra(DvrPlaybackActivity.ARG_DVR_ITEM_ID, id));
            Fixtures.waitFor(() -> redirect(activity) != null);
        }

        // A playlist that fails to load
        final DvrPlaybackActivity failing = play(new Intent().putExtra(DvrPlaybackActivity.ARG_DVR_ITEM, recording(DvrStatus.READY, 120, "/media/dvr/4.m3u8")));
        Fixtures.waitFor(() -> redirect(failing) != null);
        assertEquals("This recording can't be played right now.", ShadowToast.getTextOfLatestToast());
    }
}
