/*
 * Drives ChannelActivity under Robolectric on a landscape television configuration, against the
 * backend from Fixtures whose data tests edit before or during a run. setUp resets the singletons
 * that outlive a test, and tearDown destroys every activity that start() recorded. Helpers press
 * keys, type channel numbers and read only visible text. Fixtures.waitFor covers outcomes that
 * arrive asynchronously, such as a stream reaching the ready state. idle advances the main
 * looper's clock, so retry back-off, the player timeout, the preview and the sign-in prompt fire
 * at exact times. Each test walks one screen or rule: list, guide, zapping, refusals, retries,
 * timeouts, subscriptions, radio, network status and casting.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.stub.backend.Backend;
import com.raltatia.stub.host.PlayServicesShadow;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.LoginActivity;
import com.raltatia.ui.activity.RegisterActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.guide.ChannelGuideUpdater;
import com.raltatia.ui.guide.ChannelGuideUpdaterService;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.notify.PlaybackTimer;
import com.raltatia.ui.upgrade.ChoosePackageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static com.raltatia.ui.Fixtures.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class ChannelActivityTest {
    /**
     * Written below both as a programme ticket and as the login key, so logging in with it turns
     * the guest into a ticket holder and a member.
     */
    private static final String DEMO_KEY = "3b5d2f8e41c7a9066d1e4b7f2c8a5d90";
    /**
     * Values for the INITIAL_FRAGMENT extra that choose the first screen: the channel list, the
     * guide or the full-screen player.
     */
    private static final int LIST = ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST;
    private static final int GUIDE = ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE;
    private static final int PLAYER = ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER;

    /**
     * Every controller that start() or a test created, so tearDown can take each one down.
     */
    private final List<ActivityController<ChannelActivity>> mStarted = new ArrayList<>();
    private Backend mBackend;

    @Before
    public void setUp() {
        mBackend = Fixtures.backend();
        // The channel provider and the guide updater are singletons that outlive a test. Their
        // channels and the private last-sync time are reset so that state from one test can't
        // steer the next.
        ChannelProvider.getInstance().clear();
        ReflectionHelpers.setField(ChannelGuideUpdater.getInstance(), "mLastSynced", -1L);
    }

    /** Leaving the screens cancels their requests, which would otherwise answer in the next test. */
    @After
    public void tearDown() {
        for (ActivityController<ChannelActivity> controller : mStarted) {
            controller.pause().stop().destroy();
        }
        PlayServicesShadow.reset();
    }

    /** ChannelActivity started as the menus start it, once its first screen replaced the loading one. */
    private ChannelActivity start(int initialFragment, int channelId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra("INITIAL_FRAGMENT", initialFragment).putExtra("channel_id", channelId);
        // setup() creates, starts and resumes the activity; the controller is recorded before the
        // wait, so tearDown still destroys the activity if the wait fails.
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class, intent).setup();
        mStarted.add(controller);
        ChannelActivity activity = controller.get();
        // The first real screen replaces the loading one asynchronously, after setup() has
        // returned.
        Fixtures.waitFor(() -> !(shown(activity) instanceof LoadingFragment));
        return activity;
    }

    private static void key(Activity activity, int keyCode) {
        // A full press, key down and then key up, as a remote sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static void type(Activity activity, String number) {
        for (char digit : number.toCharArray()) {
            // Digit keycodes follow one another from KEYCODE_0, so the digit '4' gives '4' - '0' =
            // 4 and KEYCODE_0 + 4, which is KEYCODE_4.
            key(activity, KeyEvent.KEYCODE_0 + digit - '0');
        }
    }

    /** The text of the view, or null while it is not shown. */
    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Returns null for a view that is missing or hidden, so assertNull can check that a screen
        // or option has gone away.
        return view != null && view.isShown() ? view.getText().toString() : null;
    }

    private static String focused(Activity activity) {
        // Assumes the focused view is a TextView; any other focused view fails the cast.
        return ((TextView) activity.getWindow().getDecorView().findFocus()).getText().toString();
    }

    private static String started(Activity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so consecutive calls see
        // consecutive starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void waitForText(Activity activity, int id, String expected) throws Exception {
        Fixtures.waitFor(() -> expected.equals(text(activity, id)));
    }

    private static void waitForPlaying(ChannelActivity activity, String stream) throws Exception {
        // Both checks are needed: the URL suffix shows the right channel was chosen, and
        // STATE_READY shows the player actually got it playing.
        Fixtures.waitFor(() -> activity.getPreviousPlaybackUrl() != null && activity.getPreviousPlaybackUrl().endsWith(stream)
                && activity.getSimpleExoPlayer().getPlaybackState() == Player.STATE_READY);
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock and runs each task posted for within that time;
        // this is how the timers in these tests are made to fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the guide sync that the app asked for. */
    private static void runSync() {
        // Robolectric records a started service without running it, so the intent the app sent is
        // fetched, and the service is created and given one command by hand.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ChannelGuideUpdaterService.class, sync).create().startCommand(0, 1);
    }

    private void noPayPerViewOn(int index) throws Exception {
        // Clears the ppv flag on every programme of the channel at this index of the backend's
        // channel array, so that channel plays without a ticket.
        JSONArray programmes = mBackend.data().getJSONArray("channels").getJSONObject(index).getJSONArray("programmes");
        for (int i = 0; i < programmes.length(); i++) {
            programmes.getJSONObject(i).put("ppv", false);
        }
    }

    @Test
    public void theListShowsTheChannelsAndPlaysTheOneSelected() throws Exception {
        ChannelActivity activity = start(LIST, 0);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview_all_channels_library);
        // The counter shows the first of the twelve channels as the selected one.
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("1 of 12 channels", text(activity, R.id.all_channels_counter));

        // Clicking the row at position 1 plays News 24 and switches to the full-screen player.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitForPlaying(activity, "/media/live/news_24.m3u8");
        assertTrue(shown(activity) instanceof ChannelFullscreenFragment);
        // The playback timer runs from the moment the new stream plays.
        assertTrue((long) ReflectionHelpers.getField(PlaybackTimer.getInstance(activity), "mStartedAt") >= 0);
        assertEquals("News 24", text(activity, R.id.channel_name));
        assertEquals(ChannelProvider.getInstance().getCurrent().getCurrentEvent().getName(), text(activity, R.id.event_name));

        // Back returns to the list, where the social broadcasts tab starts another screen and
        // passes its channel type along.
        activity.onBackPressed();
        activity.findViewById(R.id.tab_social_broadcasts).performClick();
        assertEquals(ChannelActivity.EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS, shadowOf(activity).getNextStartedActivity().getIntExtra("channel_type", 0));
    }

    @Test
    public void aListLeftWhileItsRadiosLoadIsLoadedWholeOnReturn() throws Exception {
        ActivityController<ChannelActivity> controller;
        synchronized (mBackend) {
            controller = Robolectric.buildActivity(ChannelActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    ChannelActivity.class).putExtra("INITIAL_FRAGMENT", LIST)).setup();
        }
        mStarted.add(controller);
        String radios = controller.get().getString(R.string.loading_radio_channels_list);
        // Steps until the loading message names the radio list, so the screen is left while radios
        // are still loading; after restart and resume, the list must still hold all 12 channels.
        Fixtures.stepUntil(() -> radios.equals(Fixtures.loadingMessage(controller.get())));
        controller.pause().stop().restart().resume();
        Fixtures.waitFor(() -> controller.get().findViewById(R.id.recyclerview_all_channels_library) != null);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recyclerview_all_channels_library);
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void keysAndDigitsZap() throws Exception {
        noPayPerViewOn(1);
        ChannelActivity activity = start(PLAYER, 1);
        waitForPlaying(activity, "news_24.m3u8");
        // Channel up moves from News 24 to Sports Arena, and D-pad down moves back again.
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        waitForPlaying(activity, "sports_arena.m3u8");
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        waitForPlaying(activity, "news_24.m3u8");
        // A swipe to the right zaps up too.
        Fixtures.swipe(activity.findViewById(R.id.channel_player_container), 300, 0);
        waitForPlaying(activity, "sports_arena.m3u8");
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        waitForPlaying(activity, "news_24.m3u8");

        type(activity, "40");
        // Two digits are held and shown while the number may still grow; the third digit completes
        // 401.
        assertEquals("40", text(activity, R.id.requested_channel));
        type(activity, "1");
        waitForPlaying(activity, "music_hits.m3u8");

        // A TV Everywhere channel is handed to its app and stays out of the player.
        type(activity, "501");
        Fixtures.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent handedOver = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://tv.partner.example/watch/partner-tv", handedOver.getDataString());
        assertEquals("PTV-1", handedOver.getStringExtra("program_id"));
        // The handed-over channel still becomes the current one in the provider, id 6.
        assertEquals(6, ChannelProvider.getInstance().getCurrent().getId());

        // A swipe up opens the guide.
        Fixtures.swipe(activity.findViewById(R.id.channel_player_container), 0, -300);
        // One second of looper time lets the posted fragment change finish.
        idle(1);
        assertTrue(shown(activity) instanceof ChannelGuideFragment);
    }

    @Test
    public void eachRefusalHasItsScreen() throws Exception {
        // Every programme of the first backend channel becomes pay-per-view, with DEMO_KEY as its
        // only ticket.
        JSONArray programmes = mBackend.data().getJSONArray("channels").getJSONObject(0).getJSONArray("programmes");
        for (int i = 0; i < programmes.length(); i++) {
            programmes.getJSONObject(i).put("ppv", true).put("tickets", new JSONArray().put(DEMO_KEY));
        }
        ChannelActivity activity = start(PLAYER, 7);
        // Channel 7 opens on the off-air refusal with the player view gone, and typed numbers then
        // reach the other refusals.
        waitForText(activity, R.id.playback_error, "This channel is off air right now.");
        assertEquals(View.GONE, activity.findViewById(R.id.channel_player).getVisibility());
        type(activity, "403");
        waitForText(activity, R.id.playback_error, "This channel has no stream to play.");
        type(activity, "101");
        waitForText(activity, R.id.playback_error, "This programme is pay-per-view: a ticket is needed to watch it.");

        // The details of a channel gone from the server: the server's reason.
        mBackend.data().getJSONArray("channels").remove(7);
        type(activity, "403");
        waitForText(activity, R.id.playback_error, "There is no such channel.");

        // A ticket holder watches.
        Utils.login(activity, DEMO_KEY, "demo");
        ChannelProvider.getInstance().getById(1).setCurrentEvent(null);
        type(activity, "101");
        waitForPlaying(activity, "news_24.m3u8");
        assertNull(text(activity, R.id.playback_error));
    }

    @Test
    public void failingStreamsAreRetriedThenBackedOffAndReported() throws Exception {
        ChannelActivity activity = start(PLAYER, 3);
        // The first failure comes at once, and each retry follows 5 seconds after the one before,
        // up to the third failure.
        Fixtures.waitFor(() -> activity.getVideoPlaybackErrorCounter() == 1);
        idle(5);
        Fixtures.waitFor(() -> activity.getVideoPlaybackErrorCounter() == 2);
        // The first two failures show no toast. The third shows one, reports the error to the
        // backend and sets the delay to 10 seconds.
        assertEquals(0, ShadowToast.shownToastCount());
        idle(5);
        Fixtures.waitFor(() -> activity.getVideoPlaybackErrorCounter() == 3);
        assertEquals("This channel can't be played right now.", ShadowToast.getTextOfLatestToast());
        assertEquals(10000, activity.getVideoPlaybackErrorDelay());
        JSONArray reports = mBackend.data().getJSONArray("playback_errors");
        Fixtures.waitFor(() -> reports.length() == 1);
        JSONObject report = reports.getJSONObject(0);
        assertEquals("3", report.getString("channel_id"));
        // No one is logged in, so the report names the guest user.
        assertEquals("<guest>", report.getString("user"));
        assertTrue(report.getString("message").startsWith("SOURCE ERROR"));

        // After the 10-second wait, the fourth failure raises the delay by 5 seconds, to 15000 ms.
        idle(10);
        Fixtures.waitFor(() -> activity.getVideoPlaybackErrorCounter() == 4);
        assertEquals(15000, activity.getVideoPlaybackErrorDelay());

        // Once the stream is back, playing resets the count.
        mBackend.data().getJSONArray("streams").put("kids_planet");
        // The next retry comes after the 15-second delay and now finds the stream.
        idle(15);
        waitForPlaying(activity, "kids_planet.m3u8");
        assertEquals(0, activity.getVideoPlaybackErrorCounter());
        assertEquals(0, activity.getVideoPlaybackErrorDelay());
    }

    @Test
    public void idlePlaybackAsksThenPauses() throws Exception {
        ((MyApplication) RuntimeEnvironment.getApplication()).setPlayerTimeout(60000);
        ChannelActivity activity = start(PLAYER, 1);
        waitForPlaying(activity, "news_24.m3u8");

        idle(60);
        assertEquals("Keep watching", text(activity, R.id.player_timeout_option));
        // The key that answers the prompt does nothing else.
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        assertNull(text(activity, R.id.player_timeout_option));
        // Still channel 1, because the prompt consumed the key.
        assertEquals(1, ChannelProvider.getInstance().getCurrent().getId());

        // Left with no key press for a further 90 seconds, the player ends on the paused screen
        // and stops wanting to play.
        idle(60);
        idle(30);
        assertNull(text(activity, R.id.player_timeout_option));
        assertEquals("Resume", text(activity, R.id.player_paused_option));
        assertFalse(activity.getSimpleExoPlayer().getPlayWhenReady());
        // Resume hides the paused screen and sets the player to play again.
        activity.findViewById(R.id.player_paused_option).performClick();
        assertNull(text(activity, R.id.player_paused_option));
        assertTrue(activity.getSimpleExoPlayer().getPlayWhenReady());
    }

    @Test
    public void theSubscriptionScreenOffersItsWaysInAndAPreview() throws Exception {
        ChannelActivity activity = start(PLAYER, 4);
        // Channel 4 is premium but has a preview, which plays while the screen shows; the purchase
        // action has focus first.
        waitForText(activity, R.id.subscription_required_title, "Cinema Classics is a premium channel.");
        waitForPlaying(activity, "cinema_classics_preview.m3u8");
        assertTrue(activity.findViewById(R.id.subscription_required_actions_purchase).isFocused());
        activity.findViewById(R.id.subscription_required_actions_login).performClick();
        assertEquals(LoginActivity.class.getName(), started(activity));
        activity.findViewById(R.id.subscription_required_actions_register).performClick();
        assertEquals(RegisterActivity.class.getName(), started(activity));
        activity.findViewById(R.id.subscription_required_actions_purchase).performClick();
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChoosePackageActivity.class.getName(), purchase.getComponent().getClassName());
        // The purchase screen is told which channel led to it.
        assertEquals(4, purchase.getIntExtra("selected_channel_id", 0));

        // The free preview plays once.
        idle(30);
        // Thirty seconds later the preview has stopped, the player is idle, and channel 4 is
        // recorded as an expired preview.
        assertEquals(Player.STATE_IDLE, activity.getSimpleExoPlayer().getPlaybackState());
        assertTrue(((MyApplication) activity.getApplication()).getExpiredPreviewChannels().contains(4));

        // Without a package there is nothing to buy here; who holds one watches.
        type(activity, "202");
        // 202 leads to a premium channel that no package offers, so no purchase action is shown.
        waitForText(activity, R.id.subscription_required_title, "This is a premium channel: a subscription is needed to watch it.");
        assertNull(text(activity, R.id.subscription_required_actions_purchase));
        // Package 9 lists channel id 5 and is added to the first user's packages. After logging
        // in, changeChannel reloads the current channel, which now plays.
        mBackend.data().getJSONArray("packages").put(new JSONObject().put("id", 9).put("channels", new JSONArray().put(5)));
        mBackend.data().getJSONArray("users").getJSONObject(0).getJSONArray("packages").put(9);
        Utils.login(activity, DEMO_KEY, "demo");
        ((ChannelFullscreenFragment) shown(activity)).changeChannel();
        waitForPlaying(activity, "film_club.m3u8");
        assertNull(text(activity, R.id.subscription_required_title));
    }

    @Test
    public void guestsAreAskedToSignInAfterTheMembershipTimeout() throws Exception {
        ChannelActivity activity = start(PLAYER, 6);
        waitForPlaying(activity, "music_hits.m3u8");
        // Guests are not asked after 19 seconds, and are asked after 20.
        idle(19);
        assertNull(text(activity, R.id.subscription_required_title));
        idle(1);
        assertEquals("Sign in to keep watching", text(activity, R.id.subscription_required_title));
        activity.findViewById(R.id.subscription_required_actions_login).performClick();
        assertEquals(LoginActivity.class.getName(), started(activity));

        // Members are not asked.
        Utils.login(activity, DEMO_KEY, "demo");
        // A new activity started after logging in; 30 seconds pass with no sign-in prompt.
        activity = start(PLAYER, 6);
        waitForPlaying(activity, "music_hits.m3u8");
        idle(30);
        assertNull(text(activity, R.id.subscription_required_title));
    }

    @Test
    public void radioShowsTheSongFromTheGuideWithItsLink() throws Exception {
        noPayPerViewOn(1);
        // sync() only asks for the service, and runSync runs it, so the guide data is in place
        // before the player starts.
        ChannelGuideUpdater.getInstance().sync(RuntimeEnvironment.getApplication());
        runSync();
        ChannelActivity activity = start(PLAYER, 51);
        // The buy link shows once the current song is known from the guide.
        Fixtures.waitFor(() -> text(activity, R.id.buy_this_music) != null);
        assertTrue(activity.getPreviousPlaybackUrl().endsWith("/media/radio/smooth_jazz.mp3"));
        // Either of the two guide songs is accepted.
        assertTrue(text(activity, R.id.event_name).matches("Blue Evening|Late Train"));

        activity.findViewById(R.id.buy_this_music).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertTrue(buy.getDataString().matches("https?://music\\.example\\.com/buy/.*"));

        // Zapped to a TV channel and left, the player listens for songs no more.
        type(activity, "101");
        waitForPlaying(activity, "news_24.m3u8");
        // The fragment's receiver for song changes, read before the activity is destroyed.
        Object songListener = ReflectionHelpers.getField(shown(activity), "mRadioSongChanged");
        // Removed from mStarted so tearDown does not destroy this activity a second time.
        mStarted.remove(0).pause().stop().destroy();
        // LocalBroadcastManager's private receiver map shows whether destroying the activity
        // unregistered the receiver.
        Map<?, ?> listening = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(activity), "mReceivers");
        assertFalse(listening.containsKey(songListener));
    }

    @Test
    public void networkLossAndReturnAreShown() throws Exception {
        ChannelActivity activity = start(PLAYER, 1);
        waitForPlaying(activity, "news_24.m3u8");
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored afterwards.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        View snackbars = activity.findViewById(R.id.network_status_snackbar_container);
        ArrayList<View> found = new ArrayList<>();

        // With no active network, the connectivity broadcast tells the activity that the
        // connection is lost.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1);
        assertTrue(activity.isNetworkDisconnected());
        snackbars.findViewsWithText(found, "No network connection", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1);
        assertFalse(activity.isNetworkDisconnected());
        snackbars.findViewsWithText(found, "Back online", View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText appends to found without clearing it, so 2 means one loss snackbar
        // plus one back-online snackbar.
        assertEquals(2, found.size());
    }

    @Test
    public void theGuideShowsTheProgrammesAndPlaysTheChannelChosen() throws Exception {
        ChannelActivity activity = start(GUIDE, 1);
        waitForPlaying(activity, "news_24.m3u8");
        // The guide's event rows fill from the synced data.
        runSync();
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.guide_channels);
        ViewGroup newsEvents = (ViewGroup) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.guide_events);
        Fixtures.waitFor(() -> newsEvents.getChildCount() > 0);
        // The row of the playing channel has focus; its label is the number, two spaces, then the
        // name.
        assertEquals("101  News 24", focused(activity));
        TextView onAir = (TextView) newsEvents.getChildAt(0);
        String programme = ChannelProvider.getInstance().getById(1).getCurrentEvent().getName();
        // The first event in the row is the programme currently on air.
        assertTrue(onAir.getText().toString().endsWith("  " + programme));

        onAir.performClick();
        assertEquals(programme, text(activity, R.id.guide_popup_name));
        // Back closes only the popup; the guide stays shown.
        activity.onBackPressed();
        assertNull(text(activity, R.id.guide_popup_name));
        assertTrue(shown(activity) instanceof ChannelGuideFragment);

        type(activity, "401");
        waitForPlaying(activity, "music_hits.m3u8");
        idle(1);
        // Focus follows the zap to the Music Hits row.
        assertEquals("401  Music Hits", focused(activity));
        key(activity, KeyEvent.KEYCODE_PAGE_UP);
        idle(1);
        // Page up moves focus several rows up, to a position below 5.
        assertTrue(rows.getChildAdapterPosition(rows.getFocusedChild()) < 5);

        // A TV Everywhere channel is handed over; the one playing opens full screen.
        rows.scrollToPosition(8);
        // Scrolling and then idling lays the row out, so findViewHolderForAdapterPosition finds a
        // holder for it.
        idle(1);
        rows.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.guide_channel).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        rows.scrollToPosition(5);
        idle(1);
        // Position 5 holds Music Hits, the channel currently playing.
        rows.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.guide_channel).performClick();
        idle(1);
        assertTrue(shown(activity) instanceof ChannelFullscreenFragment);
        assertEquals("Music Hits", text(activity, R.id.channel_name));
    }

    @Test
    public void castLoadsTheChannelOnTheDevice() throws Exception {
        // Installs the play-services shadow so casting can run; tearDown resets it.
        PlayServicesShadow.install();
        noPayPerViewOn(1);
        // The cast manager is a shared instance, so it is disconnected at the end and no later
        // test starts connected.
        VideoCastManager cast = VideoCastManager.getInstance();
        ChannelActivity activity = start(PLAYER, 1);
        waitForPlaying(activity, "news_24.m3u8");

        // The device is on the network, so the route button shows; clicking it connects.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_route_button).getVisibility());
        activity.findViewById(R.id.media_route_button).performClick();
        // Once connected, the channel loads on the device asynchronously.
        Fixtures.waitFor(cast::isRemoteMediaLoaded);
        MediaInfo media = cast.getRemoteMediaInformation();
        assertEquals(1, media.getCustomData().getInt("channel_id"));
        assertTrue(media.getContentId().endsWith("/media/live/news_24.m3u8"));
        // Sent as a live stream, with the channel id in the custom data.
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());

        // While connected, the channel zapped to follows on the device.
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        // Channel up moves the device to channel 2 as well.
        Fixtures.waitFor(() -> cast.getRemoteMediaInformation().getCustomData().getInt("channel_id") == 2);
        cast.disconnect();
    }
}
