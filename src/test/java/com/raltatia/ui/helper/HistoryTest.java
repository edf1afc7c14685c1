/*
 * Checks History, which records the last screen the user was on. redirectHistory starts an
 * activity for that screen, with the extras the screen needs. The setter calls record a screen;
 * clearHistory forgets the screen but keeps the last channel id. A BaseActivity that finishes
 * forgets its screen when it pauses, while a plain pause keeps it.
 */
package com.raltatia.ui.helper;

import android.app.Activity;
import android.content.Intent;

import com.raltatia.ui.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * This empty subclass lets Robolectric build an activity that has BaseActivity's lifecycle
     * handling.
     */
    public static class ScreenActivity extends BaseActivity {
    }

    /**
     * This plain activity serves only as the context for History.getInstance; the second test
     * reads back here what a different activity recorded.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    private Intent redirect() {
        // A true result means a screen was recorded; the activity it started is then taken from
        // the shadow application.
        assertTrue(History.getInstance(mActivity).redirectHistory());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void redirectsToTheLastRecordedScreen() {
        History history = History.getInstance(mActivity);
        assertFalse(history.redirectHistory());

        // The channel id is stored apart from the screen, and the player redirect sends it as the
        // channel_id extra.
        history.setHistoryChannelId(42);
        history.setHistoryChannelPlayer();
        Intent intent = redirect();
        assertEquals("com.raltatia.ui.channel.ChannelActivity", intent.getComponent().getClassName());
        // The channel player and the channel list open the same activity and differ only in the
        // INITIAL_FRAGMENT value.
        assertEquals(0x103, intent.getIntExtra("INITIAL_FRAGMENT", 0));
        assertEquals(42, intent.getIntExtra("channel_id", 0));

        history.setHistoryChannelList();
        intent = redirect();
        assertEquals("com.raltatia.ui.channel.ChannelActivity", intent.getComponent().getClassName());
        assertEquals(0x101, intent.getIntExtra("INITIAL_FRAGMENT", 0));

        history.setHistoryDvrLibraryPlayer(7);
        intent = redirect();
        assertEquals("com.raltatia.ui.dvr.DvrPlaybackActivity", intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("dvr_item_id", 0));

        history.setHistoryVideoLibraryPopularContent();
        intent = redirect();
        assertEquals("com.raltatia.ui.video.PopularContentActivity", intent.getComponent().getClassName());

        // The welcome screen clears the history after redirecting; the last channel stays.
        history.clearHistory();
        assertFalse(history.redirectHistory());
        // A redirect that returns false must not start any activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The channel id set at the start still survives clearHistory.
        assertEquals(42, History.getInstance(mActivity).getHistoryChannelId());
    }

    @Test
    public void leavingAScreenWithBackForgetsItButPausingKeepsIt() {
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        History.getInstance(controller.get()).setHistoryChannelList();

        // Pausing and resuming without finishing leaves the recorded screen in place.
        controller.pause().resume();
        assertTrue(History.getInstance(mActivity).redirectHistory());

        // finish() comes first, so the activity is already finishing when it pauses, and that
        // pause forgets the screen.
        controller.get().finish();
        controller.pause();
        assertFalse(History.getInstance(mActivity).redirectHistory());
    }
}
