/*
 * Checks the video library screens against the fixture backend's videos object. Each test starts
 * one or more activities, waits for a grid's first tile, and checks the screen a click starts,
 * plus counts, headers, paging and tabs. The networks tab depends on what the server said last,
 * which is kept in the VideoLibraryNetworksPreferences file; setUp clears that file. Further cases
 * cover an empty library, a screen reloading after a pause, error statuses, and playback failures.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.raltatia.ui.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class VideoLibraryTest {

    private Backend mBackend;
    private JSONObject mVideos;

    @Before
    public void setUp() throws Exception {
        mBackend = Fixtures.backend();
        mVideos = mBackend.data().getJSONObject("videos");
        // Clearing the stored networks status makes every test start with no remembered server
        // answer.
        networksPreviousStatus().edit().clear().commit();
    }

    private static SharedPreferences networksPreviousStatus() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("VideoLibraryNetworksPreferences", 0);
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static <T extends Activity> T start(Class<T> type, String key, int value) {
        return Robolectric.buildActivity(type, new Intent().putExtra(key, value)).setup().get();
    }

    /** The grid once its first tiles are laid out. */
    private static RecyclerView grid(final Activity activity, final int id) throws Exception {
        // A grid's lists load asynchronously, so this waits until the view exists and its first
        // holder is laid out.
        Fixtures.waitFor(() -> activity.findViewById(id) != null
                && ((RecyclerView) activity.findViewById(id)).findViewHolderForAdapterPosition(0) != null);
        return (RecyclerView) activity.findViewById(id);
    }

    /** Clicks a tile and gives back the screen it started. */
    private static Intent click(Activity activity, int gridId, int position) throws Exception {
        // The click goes to the tile's itemView; the screen it starts is read from the activity's
        // shadow.
        grid(activity, gridId).findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> type, String key, int value, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getIntExtra(key, 0));
    }

    @Test
    public void topLevelCategoriesOpenACategory() throws Exception {
        TopLevelCategoriesActivity activity = start(TopLevelCategoriesActivity.class);

        // The second top-level tile opens category 2.
        assertOpens(CategoryListingActivity.class, "category_id", 2, click(activity, R.id.recyclerview_video_library, 1));
        assertEquals(3, grid(activity, R.id.recyclerview_video_library).getAdapter().getItemCount());
        assertTrue(activity.mTabCategories.isSelected());
        // The server has networks: the tab shows, and shows first on the next screen.
        assertEquals(View.VISIBLE, activity.mTabNetworks.getVisibility());
        // The screen that learned the server has networks stores true, which other screens read.
        assertTrue(networksPreviousStatus().getBoolean("networks_previous_status", false));
    }

    @Test
    public void categoryListingShowsSubcategoriesThenVideosAndPages() throws Exception {
        CategoryListingActivity movies = start(CategoryListingActivity.class, "category_id", 1);
        // Category 1 lists subcategory 11 first and video 30 at position 2.
        assertOpens(CategoryListingActivity.class, "category_id", 11, click(movies, R.id.recyclerview_video_library, 0));
        assertOpens(VideoDetailsActivity.class, "video_id", 30, click(movies, R.id.recyclerview_video_library, 2));
        // The breadcrumbs put " / " before each category name.
        assertEquals(" / Movies", text(movies, R.id.breadcrumbs));
        assertEquals("Category 1 of 2", text(movies, R.id.header_counter));

        // Drama holds 22 videos: 20 come first, the rest once the grid is scrolled to its end.
        final RecyclerView drama = grid(start(CategoryListingActivity.class, "category_id", 21), R.id.recyclerview_video_library);
        // The first page holds 20 of Drama's 22 videos.
        assertEquals(20, drama.getAdapter().getItemCount());
        // Scrolling to the last loaded position requests the next page, which brings the count to
        // 22.
        drama.scrollToPosition(19);
        Fixtures.waitFor(() -> drama.getAdapter().getItemCount() == 22);
    }

    @Test
    public void networksOpenANetworkAndItsVideos() throws Exception {
        NetworksActivity networks = start(NetworksActivity.class);
        assertOpens(NetworkListingActivity.class, "category_id", 102, click(networks, R.id.recyclerview_video_library, 1));
        // The counter shows the position of the selected tile among the 3 networks.
        assertEquals("Network 1 of 3", text(networks, R.id.header_counter));
        assertTrue(networks.mTabNetworks.isSelected());

        NetworkListingActivity wildPlanet = start(NetworkListingActivity.class, "category_id", 101);
        // Network 101's first tile opens video 23.
        assertOpens(VideoDetailsActivity.class, "video_id", 23, click(wildPlanet, R.id.recyclerview_video_library, 0));
        assertEquals("Wild Planet", text(wildPlanet, R.id.header_title));
        assertEquals(3, grid(wildPlanet, R.id.recyclerview_video_library).getAdapter().getItemCount());
    }

    @Test
    public void popularShowsTheMostViewed() throws Exception {
        PopularContentActivity activity = start(PopularContentActivity.class);

        Intent details = click(activity, R.id.recyclerview_popular_episodes, 0);
        // The first popular episode is video 27, and it opens with the popular_episodes flag set.
        assertOpens(VideoDetailsActivity.class, "video_id", 27, details);
        assertTrue(details.getBooleanExtra("popular_episodes", false));
        // Series (22 episodes) and City Pictures lead by their views; episodes stop at 8.
        assertOpens(CategoryListingActivity.class, "category_id", 2, click(activity, R.id.recyclerview_popular_categories, 0));
        assertOpens(NetworkListingActivity.class, "category_id", 102, click(activity, R.id.recyclerview_popular_networks, 0));
        // The episodes list stops at 8.
        assertEquals(8, grid(activity, R.id.recyclerview_popular_episodes).getAdapter().getItemCount());

        // Left while the networks load and back, the screen loads its lists anew, once each.
        ActivityController<PopularContentActivity> controller;
        // While the test holds the backend's monitor, setup runs but answers don't arrive;
        // stepUntil then lets them through one at a time.
        synchronized (mBackend) {
            controller = Robolectric.buildActivity(PopularContentActivity.class).setup();
        }
        // The answers are taken one at a time, up to the one that asks for the networks.
        String networks = activity.getString(R.string.loading_popular_networks);
        Fixtures.stepUntil(() -> networks.equals(Fixtures.loadingMessage(controller.get())));
        // The pause comes while the networks request is still open, and the resume must load the
        // lists again.
        PopularContentActivity back = controller.pause().resume().get();
        grid(back, R.id.recyclerview_popular_categories);
        // Matching sizes show that each list loaded once, with nothing duplicated.
        assertEquals(activity.getCategories().size(), back.getCategories().size());
        assertEquals(activity.getNetworks().size(), back.getNetworks().size());
        assertEquals(activity.getVideos().size(), back.getVideos().size());
    }

    @Test
    public void latestEpisodesPageToTheEnd() throws Exception {
        LatestEpisodesActivity activity = start(LatestEpisodesActivity.class);

        Intent details = click(activity, R.id.recyclerview_video_library, 0);
        assertOpens(VideoDetailsActivity.class, "video_id", 12, details);
        assertTrue(details.getBooleanExtra("latest_episodes", false));

        final RecyclerView grid = grid(activity, R.id.recyclerview_video_library);
        // The first page holds 20 episodes; scrolling to its end brings 10 more, for 30.
        assertEquals(20, grid.getAdapter().getItemCount());
        grid.scrollToPosition(19);
        Fixtures.waitFor(() -> grid.getAdapter().getItemCount() == 30);
    }

    @Test
    public void videoDetailsPlayTheVideo() throws Exception {
        VideoDetailsActivity activity = Robolectric.buildActivity(VideoDetailsActivity.class,
                new Intent().putExtra("video_id", 1).putExtra("latest_episodes", true)).setup().get();

        assertEquals("A new harbour master arrives in a town that keeps its secrets.", text(activity, R.id.video_description));
        // The info line joins the duration and the network with a middle dot.
        assertEquals("45:00 · citypictures", text(activity, R.id.video_info));
        // The latest_episodes extra selects the latest-episodes tab on the details screen.
        assertTrue(activity.mTabLatestEpisodes.isSelected());
        activity.findViewById(R.id.video_play).performClick();
        assertOpens(VideoPlaybackActivity.class, "video_id", 1, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void videoPlaybackPlaysOrLeavesWithTheDictionaryText() throws Exception {
        final VideoPlaybackActivity playing = start(VideoPlaybackActivity.class, "video_id", 1);
        // Playback counts as started once the buffering view is gone.
        Fixtures.waitFor(() -> playing.findViewById(R.id.buffering).getVisibility() == View.GONE);
        assertEquals("Harbour Lights, episode 1", text(playing, R.id.selected_video_name));
        assertFalse(playing.isFinishing());

        // The settings bring the dictionary; a source that can't be had is a playback error.
        final boolean[] settings = {false};
        ((MyApplication) RuntimeEnvironment.getApplication()).processSettings(app -> settings[0] = true);
        Fixtures.waitFor(() -> settings[0]);
        // Video 2 now points to an HLS source the backend can't serve, so playback fails.
        mVideos.getJSONArray("items").getJSONObject(1).put("hls", "/media/video/999.m3u8");
        final VideoPlaybackActivity failing = start(VideoPlaybackActivity.class, "video_id", 2);
        Fixtures.waitFor(failing::isFinishing);
        // The failing screen finishes and shows the dictionary's playback error.
        assertEquals("This video can't be played right now. Please try again later.", ShadowToast.getTextOfLatestToast());

        final VideoPlaybackActivity unknown = start(VideoPlaybackActivity.class, "video_id", 999);
        Fixtures.waitFor(unknown::isFinishing);
        // An unknown video id also finishes the screen, with a toast naming the id.
        assertEquals("There is no video 999.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsOpenTheirScreensAndTheNetworksTabFollowsTheServer() throws Exception {
        // The details don't ask about networks: the tab stays as the server said last.
        networksPreviousStatus().edit().putBoolean("networks_previous_status", true).commit();
        // The details screen doesn't ask the server about networks, so it shows the tab from the
        // stored true.
        assertEquals(View.VISIBLE, start(VideoDetailsActivity.class, "video_id", 1).mTabNetworks.getVisibility());

        // Setting networks_root to 0 makes the server report no networks; the tab then hides and
        // false is stored.
        mVideos.put("networks_root", 0);
        PopularContentActivity activity = start(PopularContentActivity.class);
        Fixtures.waitFor(() -> activity.mTabNetworks.getVisibility() == View.GONE);
        assertFalse(networksPreviousStatus().getBoolean("networks_previous_status", true));

        activity.mTabPopular.performClick();
        // Clicking the tab of the screen already open starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.mTabLatestEpisodes.performClick();
        assertEquals(LatestEpisodesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyLibraryShowsItsEmptyStates() throws Exception {
        // put returns mVideos itself, so both lists are emptied on the same object.
        mVideos.put("categories", new JSONArray()).put("items", new JSONArray());

        assertEquals("There is nothing here yet.", text(start(TopLevelCategoriesActivity.class), R.id.video_library_empty));
        assertEquals("There are no new episodes yet.", text(start(LatestEpisodesActivity.class), R.id.video_library_empty));
        // With no networks, the networks screen shows its message as an error title.
        assertEquals("There are no networks yet.", text(start(NetworksActivity.class), R.id.error_title));
        final PopularContentActivity popular = start(PopularContentActivity.class);
        // The popular screen shows its empty view only after its lists load, so the test waits for
        // it.
        Fixtures.waitFor(() -> popular.findViewById(R.id.video_library_empty) != null
                && popular.findViewById(R.id.video_library_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void errorStatusesShowTheErrorScreen() throws Exception {
        CategoryListingActivity category = start(CategoryListingActivity.class, "category_id", 999);
        // The server's 404 appears as status and reason, with the server's message below.
        assertEquals("404. Not Found", text(category, R.id.error_title));
        assertEquals("There is no category 999.", text(category, R.id.error_message));
        assertEquals("404. Not Found", text(start(VideoDetailsActivity.class, "video_id", 999), R.id.error_title));

        // A server that fails to answer.
        mBackend.data().remove("videos");
        // Without videos the server gives no usable answer, and the screen shows the app's
        // communication error title.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.communication_error_title), text(start(TopLevelCategoriesActivity.class), R.id.error_title));
    }
}
