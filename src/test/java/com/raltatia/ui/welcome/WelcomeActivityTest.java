/*
 * Runs WelcomeActivity under Robolectric in a landscape television configuration against the
 * in-process backend that Fixtures.backend() returns. The tests check the menu, recommendations,
 * weather, the time-zone prompt, the connectivity screens, device sign-in, the update check and
 * the return to the last screen. Each test edits the backend data or the app settings before it
 * calls start(), which builds a fresh, fully set-up activity. Asynchronous work is awaited with
 * until(), which moves the main looper's clock 100 ms before every check, so delayed posts and
 * timers fire while the test waits.
 */
package com.raltatia.ui.welcome;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.raltatia.stub.backend.Backend;
import com.raltatia.stub.host.PlayServicesShadow;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.gcm.RegistrationIntentService;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.weather.WeatherContract;
import com.raltatia.ui.weather.WeatherSyncAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static com.raltatia.ui.Fixtures.shown;
import static com.raltatia.ui.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class WelcomeActivityTest {

    /**
     * The application context: preferences, content provider rows and system services set through
     * it are the ones the activity reads.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private Backend mBackend;
    /**
     * Kept so a test can fetch the activity again after it has been rebuilt, as
     * aLinkedDeviceIsSignedIn does.
     */
    private ActivityController<WelcomeActivity> mController;
    private WelcomeActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mBackend = Fixtures.backend();
        // No update is offered unless a test offers one.
        mBackend.data().getJSONObject("update").put("version_code", 1);
        // A known default zone at the start of each test. The time-zone tests change it and
        // compare against it.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /** Waits for the condition while the clock moves, so animations and timers end too. */
    private static void until(Fixtures.Condition condition) throws Exception {
        // The clock advances before the condition is checked, so a condition that only becomes
        // true after a delayed post is seen on a later poll instead of looping without progress.
        Fixtures.waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.met();
        });
    }

    private WelcomeActivity start() {
        // setup() takes the activity through create, start and resume. Each call replaces
        // mController and mActivity, so a second start() in one test works on the new activity
        // only.
        mController = Robolectric.buildActivity(WelcomeActivity.class).setup();
        mActivity = mController.get();
        return mActivity;
    }

    private List<String> menu() throws Exception {
        RecyclerView menu = mActivity.findViewById(R.id.main_menu);
        // The menu fills asynchronously, so an empty adapter right after start would give an empty
        // list. The helper waits for at least one item before reading.
        until(() -> menu.getAdapter().getItemCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            // A fresh holder is created and bound for each position instead of reading on-screen
            // holders. This way items scrolled out of view are listed too, in adapter order.
            MainMenuAdapter.ViewHolder holder = ((MainMenuAdapter) menu.getAdapter()).createViewHolder(menu, 0);
            menu.getAdapter().bindViewHolder(holder, i);
            titles.add(holder.title.getText().toString());
        }
        return titles;
    }

    /**
     * Returns the first recorded dialog of the type that is still open, or null. Dismissed dialogs
     * stay in getShownDialogs, so the isShowing check keeps them out.
     */
    private static <T extends Dialog> T showing(Class<T> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    @Test
    public void startShowsTheServerMenuAndRegistersForPush() throws Exception {
        // The Play Services shadow is installed only around start() and reset in finally, so even
        // a failing start leaves other tests without it.
        PlayServicesShadow.install();
        try {
            start();
        } finally {
            PlayServicesShadow.reset();
        }
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(mActivity).getNextStartedService().getComponent().getClassName());
        // No session is stored, so the first item is "Sign in". The rest follow the server's menu
        // items in order.
        assertEquals("[Sign in, Channel guide, Live channels, Smooth Jazz radio, Video library, Networks, Speed test]",
                menu().toString());
    }

    @Test
    public void menuRulesFollowTheSessionAndDropUnknownTargets() throws Exception {
        // Adds a server menu item whose target is "games". The expected list below has no "Games",
        // so the activity drops it.
        mBackend.data().getJSONObject("settings").getJSONObject("main_menu").getJSONArray("items")
                .put(new JSONObject().put("name", "Games").put("icon", "/media/img/games.png").put("action_target", "games").put("action_id", 0));
        // A stored key and username make the session signed in, which turns the first item into
        // "My account".
        Utils.login(mContext, "3b5d2f8e41c7a9066d1e4b7f2c8a5d90", "demo");
        start();
        assertEquals("[My account, Channel guide, Live channels, Smooth Jazz radio, Video library, Networks, Speed test]",
                menu().toString());

        // A server without menu items gets the built-in menu.
        mBackend.data().getJSONObject("settings").getJSONObject("main_menu").remove("items");
        // Null credentials sign the session out again before the second start.
        Utils.login(mContext, null, null);
        start();
        // The built-in menu has a different order and fewer entries than the server's: Video
        // library comes second and radio and Networks are absent.
        assertEquals("[Sign in, Channel guide, Video library, Live channels, Speed test]", menu().toString());
    }

    @Test
    public void aMenuItemOpensItsScreen() throws Exception {
        // Touched, a chosen item grows with an animation and the one before shrinks back.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Touch mode is set before start so the activity is created in it.
        start();
        menu();
        RecyclerView menu = mActivity.findViewById(R.id.main_menu);
        // Scrolling first makes the layout create a holder for position 3; the next line waits for
        // that layout pass.
        menu.scrollToPosition(3);
        until(() -> menu.findViewHolderForAdapterPosition(3) != null);
        menu.findViewHolderForAdapterPosition(3).itemView.performClick();
        until(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.raltatia.ui.channel.ChannelActivity", intent.getComponent().getClassName());
        // The extras are the ones the fourth menu item carries in the backend data: the screen to
        // open and channel 51.
        assertEquals(259, intent.getIntExtra("INITIAL_FRAGMENT", 0));
        assertEquals(51, intent.getIntExtra("channel_id", 0));
        TextView first = menu.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        // The first item's title is back at the normal text size, so no item other than the
        // clicked one stays enlarged.
        assertEquals(mActivity.getResources().getDimension(R.dimen.main_menu_item_text_size), first.getTextSize(), 0);
    }

    @Test
    public void recommendationsRotateAndTheirButtonOpensTheTarget() throws Exception {
        // A short rotation interval lets until(), advancing the clock, see recommendations change
        // within the test.
        mBackend.data().getJSONObject("recommendations").put("rotation_interval", 2);
        start();
        until(() -> text(mActivity, R.id.recommendation_text_large).equals("Match Day Live on Sports Arena"));
        mActivity.findViewById(R.id.recommendation_button).performClick();
        // getNextStartedActivity consumes the intent, so a later check sees only activities
        // started afterwards.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(259, intent.getIntExtra("INITIAL_FRAGMENT", 0));
        assertEquals(2, intent.getIntExtra("channel_id", 0));

        // A swipe to the left shows the next one, and the timer the one after.
        Fixtures.swipe(shown(mActivity).getView(), -600, 0);
        until(() -> text(mActivity, R.id.recommendation_text_large).equals("Smooth Jazz around the clock"));
        // Reached without another gesture, only by the rotation timer while until() moves the
        // clock.
        until(() -> text(mActivity, R.id.recommendation_text_large).equals("What's on now"));
    }

    @Test
    public void theForecastOfTheDevicesLocationIsShown() throws Exception {
        start();
        // Both conditions must hold at once: the location lookup has cached "Paris,FR", and with
        // the device in UTC an AlertDialog about the time zone is showing.
        until(() -> "Paris,FR".equals(Utils.getCachedLocation(mContext)) && showing(android.support.v7.app.AlertDialog.class) != null);
        // What the device does with the requested sync
        android.accounts.Account account = AccountManager.get(mContext).getAccounts()[0];
        // The sync is run directly on the first account, in place of the sync the device would run
        // for the activity's request. It fills the weather provider from the backend's weather
        // data.
        new WeatherSyncAdapter(mContext).onPerformSync(account, new Bundle(), WeatherContract.CONTENT_AUTHORITY,
                mContext.getContentResolver().acquireContentProviderClient(WeatherContract.CONTENT_AUTHORITY), new SyncResult());

        // The shown location is formatted with a space after the comma, unlike the cached
        // "Paris,FR".
        until(() -> text(mActivity, R.id.weather_location).equals("Paris, FR"));
        assertEquals(mContext.getString(R.string.weather_sunny), text(mActivity, R.id.weather_icon));
        assertEquals("14°", text(mActivity, R.id.weather_high_temp));
    }

    @Test
    public void weatherCodesMapToTheirIcons() throws Exception {
        // The location is set beforehand, so the rows inserted below match the location the
        // activity shows.
        Utils.setLocation(mContext, "Paris,FR");
        start();
        // Codes and icons are paired by index. Code 906 is paired with 0, which the loop turns
        // into an expected empty icon text.
        int[] codes = {511, 521, 503, 800, 802, 804, 211, 301, 601, 741, 906};
        int[] icons = {R.string.weather_rain_mix, R.string.weather_showers, R.string.weather_rain, R.string.weather_sunny,
                R.string.weather_day_sunny_overcast, R.string.weather_cloudy, R.string.weather_thunderstorm,
                R.string.weather_sprinkle, R.string.weather_snow, R.string.weather_foggy, 0};
        for (int i = 0; i < codes.length; i++) {
            ContentValues row = new ContentValues();
            row.put("location_setting", "Paris,FR");
            // Each row is dated today through WeatherContract.normalizeDate, the same as the rows
            // of the real sync.
            row.put("date", WeatherContract.normalizeDate(System.currentTimeMillis()));
            row.put("max", 10.0);
            row.put("weather_id", codes[i]);
            row.put("city_name", "Paris");
            row.put("country_code", "FR");
            mContext.getContentResolver().insert(WeatherContract.WeatherEntry.CONTENT_URI, row);
            // The broadcast makes the activity reload the rows it shows. The loop waits for each
            // icon before inserting the next code.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(WeatherSyncAdapter.ACTION_WEATHER_SYNCED));
            String icon = icons[i] == 0 ? "" : mContext.getString(icons[i]);
            until(() -> text(mActivity, R.id.weather_icon).equals(icon));
        }
    }

    @Test
    public void theTimeZoneIsCheckedAgainstTheLocation() throws Exception {
        // The device already in the location's zone is not asked.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        start();
        // The lookup has finished once the zone is cached; only then does the absence of a dialog
        // mean anything.
        until(() -> "Europe/Paris".equals(Utils.getCachedTimezone(mContext)));
        assertNull(showing(android.support.v7.app.AlertDialog.class));

        // Nor is it asked again for the zone it was told about before.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // A stale IP forces the location lookup to run again. The next wait ends when the cached
        // IP is replaced.
        Utils.setLocationIp(mContext, "192.0.2.1");
        start();
        until(() -> !"192.0.2.1".equals(Utils.getCachedLocationIp(mContext)));
        // The device is now in UTC, but the cached zone is still Europe/Paris from the first
        // start, so no prompt appears.
        assertNull(showing(android.support.v7.app.AlertDialog.class));

        // Clearing the cached zone and the IP makes the third start look up and prompt again.
        Utils.setTimezone(mContext, "");
        Utils.setLocationIp(mContext, "192.0.2.1");
        start();
        until(() -> showing(android.support.v7.app.AlertDialog.class) != null);
        showing(android.support.v7.app.AlertDialog.class).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, then checks that the default zone was switched and
        // a toast reported it.
        shadowOf(getMainLooper()).idle();
        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Time zone set to"));
    }

    @Test
    public void connectivityChangesSwapTheConnectingAndWelcomeScreens() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Robolectric default network is saved so it can be restored as the "back online"
        // state.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        assertTrue(shown(mActivity) instanceof ConnectingFragment);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> shown(mActivity) instanceof WelcomeFragment);

        // A disconnect while another connection remains, and a suspended network, change nothing.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // EXTRA_NO_CONNECTIVITY set to false marks that another connection remains, so a
        // disconnected Wi-Fi network must not switch screens.
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.SUSPENDED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.SUSPENDED));
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A single idle lets both broadcasts be handled before the unchanged screen is asserted.
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(mActivity) instanceof WelcomeFragment);

        // A lost network with no extra counts as no connectivity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Without the extra, a null active network alone must bring the connecting screen back.
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> shown(mActivity) instanceof ConnectingFragment);
    }

    @Test
    public void aLinkedDeviceIsSignedIn() throws Exception {
        // Gives the device a fixed ANDROID_ID before start. The test then expects the session of
        // the first row in the backend's "devices".
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "7f3a9c21d04e5b68");
        start();
        until(() -> Api.getInstance(mContext).isLoggedIn());
        SharedPreferences session = mContext.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE);
        assertEquals(mBackend.data().getJSONArray("devices").getJSONObject(0).getString("api_auth_key"), session.getString(Api.KEY_API_AUTH_KEY, null));
        assertEquals("demo", session.getString(Api.KEY_USERNAME, null));
        // Signed in, the screen is built anew.
        shadowOf(getMainLooper()).idle();
        mActivity = mController.get();
        assertEquals("My account", menu().get(0));
    }

    @Test
    public void theUpdateCheckSaysThereIsNoneOrDownloadsTheOfferedOne() throws Exception {
        start();
        // With version code 1 offered, as set in setUp, the check ends in the up-to-date toast.
        until(() -> "The app is up to date".equals(ShadowToast.getTextOfLatestToast()));

        mBackend.data().getJSONObject("update").put("version_code", 2);
        // With the device in the location's zone the time-zone prompt stays away, so the only
        // AlertDialog shown is the update offer.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        start();
        until(() -> showing(android.app.AlertDialog.class) != null);
        showing(android.app.AlertDialog.class).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The download's progress dialog closes at 100 %.
        until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        // The downloaded update.apk in the cache directory must have all 2097152 bytes, that is 2
        // MiB.
        assertEquals(2097152, new File(mContext.getCacheDir(), "update.apk").length());
    }

    @Test
    public void reopeningReturnsToTheLastScreen() throws Exception {
        // Records the channel list as the last screen, so the next start goes straight to
        // ChannelActivity.
        History.getInstance(mContext).setHistoryChannelList();
        start();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.raltatia.ui.channel.ChannelActivity", intent.getComponent().getClassName());
        assertEquals(257, intent.getIntExtra("INITIAL_FRAGMENT", 0));
        // When it redirects, the welcome activity shows no fragment of its own.
        assertNull(shown(mActivity));

        start();
        // A second start in the same test shows the welcome screen instead of redirecting again.
        assertTrue(shown(mActivity) instanceof WelcomeFragment);
    }
}
