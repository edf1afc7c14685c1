/*
 * Runs DvrLibraryActivity under Robolectric against a fixture backend and checks the screen
 * through its tab row, its list of item names and the intents it starts. The library helper builds
 * the activity from an intent and waits until a fragment other than LoadingFragment is shown with
 * its view made. tabs and items flatten the tab strip and the list into strings, marking the
 * selected tab with "*". Tests that need other data edit the backend's JSON before building the
 * screen, so the change shows in what loads.
 */
package com.raltatia.ui.dvr;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrStatus;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.raltatia.ui.Fixtures.click;
import static com.raltatia.ui.Fixtures.find;
import static com.raltatia.ui.Fixtures.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DvrLibraryActivityTest {

    /**
     * Set in setUp from Fixtures.backend(); tests edit its data() JSON before the screen loads it.
     */
    private Backend mBackend;

    @Before
    public void setUp() {
        mBackend = Fixtures.backend();
    }

    /** The library as it shows once the recordings are loaded. */
    static DvrLibraryActivity library(Intent intent) throws Exception {
        // setClass only aims the caller's intent at the activity and keeps its extras; setup()
        // runs create through resume.
        final DvrLibraryActivity activity = Robolectric.buildActivity(DvrLibraryActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), DvrLibraryActivity.class)).setup().get();
        // Loading is asynchronous, so the wait ends only once the loading fragment has been
        // replaced and the replacement has a view, so later lookups don't read a screen not yet
        // laid out.
        Fixtures.waitFor(() -> !(shown(activity) instanceof LoadingFragment) && shown(activity).getView() != null);
        return activity;
    }

    private static String tabs(Activity activity) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.dvr_tabs);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Example: four tabs with index 1 selected give "Recorded *Recording Scheduled
            // Failed"; trim drops the trailing space.
            names.append(i == tabs.getSelectedTabPosition() ? "*" : "").append(tabs.getTabAt(i).getText()).append(' ');
        }
        return names.toString().trim();
    }

    private static String items(Activity activity) {
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.dvr_items);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Every name keeps a trailing ", ", so one item reads "Highlights, " and an empty list
            // reads "".
            names.append(((TextView) items.getChildAt(i).findViewById(R.id.dvr_item_name)).getText()).append(", ");
        }
        return names.toString();
    }

    @Test
    public void libraryOpensOnTheTabAskedForAndPlaysARecordingFromItsDetails() throws Exception {
        // The RECORDING extra makes that tab the selected one even though Recorded comes first.
        DvrLibraryActivity activity = library(new Intent().putExtra(DvrLibraryActivity.ARG_SELECTED_TAB, DvrStatus.RECORDING));
        assertEquals("4 of 10 recordings used", ((TextView) activity.findViewById(R.id.dvr_usage)).getText().toString());
        assertEquals("Recorded *Recording Scheduled Failed", tabs(activity));
        assertEquals("Highlights, ", items(activity));

        click(activity, "Recorded");
        assertEquals("World Report, Feature Film, ", items(activity));
        click(activity, "Feature Film");
        assertEquals("Recorded, 2:00:00", ((TextView) activity.findViewById(R.id.dvr_details_status)).getText().toString());

        click(activity, "Play");
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(DvrPlaybackActivity.class.getName(), played.getComponent().getClassName());
        // The started intent carries the whole Dvr as a serializable extra; event id 2 is the
        // Feature Film row just clicked.
        assertEquals(2, ((Dvr) played.getSerializableExtra(DvrPlaybackActivity.ARG_DVR_ITEM)).getEvent().getId());

        // Back from the details shows the tab last chosen.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Recorded was chosen by a click after the screen opened on Recording, so the selected tab
        // follows the last click, not the intent extra.
        assertEquals("*Recorded Recording Scheduled Failed", tabs(activity));
    }

    @Test
    public void aLoadCutShortByLeavingIsAskedForAgainOnReturn() throws Exception {
        ActivityController<DvrLibraryActivity> controller;
        // The backend answers nothing before the screen is stopped.
        synchronized (mBackend) {
            controller = Robolectric.buildActivity(DvrLibraryActivity.class).setup().pause().stop();
        }
        // restart and resume must ask for the recordings again, since the first load was cut
        // short; without that the wait below is never met.
        DvrLibraryActivity activity = controller.restart().resume().get();
        Fixtures.waitFor(() -> !(shown(activity) instanceof LoadingFragment) && shown(activity).getView() != null);
        // With no tab extra given, Recorded is selected.
        assertEquals("*Recorded Recording Scheduled Failed", tabs(activity));
    }

    @Test
    public void withoutFailedRecordingsThereIsNoFailedTab() throws Exception {
        // Removes the fifth recording, the only failed one in the fixture, so FAILED is asked for
        // but has no tab and Recorded is selected instead.
        mBackend.data().getJSONObject("dvr").getJSONArray("recordings").remove(4);
        DvrLibraryActivity activity = library(new Intent().putExtra(DvrLibraryActivity.ARG_SELECTED_TAB, DvrStatus.FAILED));
        assertEquals("*Recorded Recording Scheduled", tabs(activity));
    }

    @Test
    public void anEmptyLibraryOffersTheChannelGuide() throws Exception {
        // An empty recordings array leads to the empty-state view with its guide link instead of
        // tabs.
        mBackend.data().getJSONObject("dvr").put("recordings", new JSONArray());
        DvrLibraryActivity activity = library(new Intent());
        assertNotNull(find(activity, "No recordings yet"));

        click(activity, "Open the channel guide");
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.raltatia.ui.channel.ChannelActivity", guide.getComponent().getClassName());
        assertEquals(258, guide.getIntExtra("INITIAL_FRAGMENT", 0));
    }

    @Test
    public void detailsOfARecordingTheLibraryLacksShowAnError() throws Exception {
        // Item id 99 is not among the fixture recordings.
        DvrLibraryActivity activity = library(new Intent().putExtra(DvrLibraryActivity.ARG_SELECTED_ITEM_ID, 99));
        // Runs pending main-thread work so the error message is on screen before find looks for
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(find(activity, "Recording not found"));

        click(activity, "OK");
        // Confirming the error finishes the activity, not just the message.
        assertTrue(activity.isFinishing());
    }
}
