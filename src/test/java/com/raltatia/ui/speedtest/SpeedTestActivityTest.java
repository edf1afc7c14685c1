/*
 * Checks SpeedTestActivity against the fixture backend's speed_test object. The screen fetches its
 * settings (download URL, size, ISP, grade thresholds), then shows either the test or an error
 * fragment. It runs the download, shows the results, stores them, and sends them on for a
 * signed-in user. Between opens the tests edit mSpeedTest in place to shape the next answer. The
 * helpers open, measure, results and shown drive the fragment in R.id.fragment and wait for the
 * asynchronous answers.
 */
package com.raltatia.ui.speedtest;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.speedtest.SpeedTestActivity.SpeedTestFragment;
import com.raltatia.ui.speedtest.SpeedTestActivity.SpeedTestResultsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.raltatia.ui.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {

    private Backend mBackend;
    private JSONObject mSpeedTest;

    @Before
    public void setUp() throws Exception {
        mBackend = Fixtures.backend();
        // Tests change this object directly, and the next settings request sees those changes.
        mSpeedTest = mBackend.data().getJSONObject("speed_test");
    }

    @Test
    public void settingsComeFromTheServer() throws Exception {
        SpeedTestActivity activity = open();
        assertTrue(shown(activity) instanceof SpeedTestFragment);
        // The server gives a relative download_url, and the activity resolves it against
        // Backend.BASE.
        assertEquals(Backend.BASE + "/media/speedtest/5000000.bin", shown(activity).getArguments().getString("arg_download_url"));
        assertEquals(5000000, shown(activity).getArguments().getInt("arg_expected_size_in_bytes"));
        assertEquals("Loopback Broadband", shown(activity).getArguments().getString("arg_isp"));
        // The slow and average thresholds come from the server's grades object.
        assertEquals(5000000, activity.getGradeSlow());
        assertEquals(25000000, activity.getGradeAverage());

        // Without an ISP or grades the app's own defaults apply.
        mSpeedTest.remove("isp");
        mSpeedTest.remove("grades");
        SpeedTestActivity defaults = open();
        assertEquals(activity.getString(R.string.speedometer_default_isp), shown(defaults).getArguments().getString("arg_isp"));
        // With no grades from the server, the thresholds fall back to 3000000 and 4000000.
        assertEquals(3000000, defaults.getGradeSlow());
        assertEquals(4000000, defaults.getGradeAverage());

        // Settings cancelled by a pause are asked for again on return.
        ActivityController<SpeedTestActivity> controller;
        // The activity is set up and paused while the test holds the backend's monitor, so the
        // settings request is still open when the pause cancels it.
        synchronized (mBackend) {
            controller = Robolectric.buildActivity(SpeedTestActivity.class).setup().pause();
        }
        SpeedTestActivity returned = controller.resume().get();
        // Only a fresh request made on resume can bring the test fragment back.
        Fixtures.waitFor(() -> shown(returned) instanceof SpeedTestFragment);
    }

    @Test
    public void theDownloadIsMeasuredShownAndStored() throws Exception {
        SpeedTestActivity activity = measure(open());
        JSONArray results = mSpeedTest.getJSONArray("results");
        // Results are stored asynchronously, so the test waits for the first entry to appear.
        Fixtures.waitFor(() -> results.length() == 1);
        JSONObject stored = results.getJSONObject(0);
        long speed = stored.getLong("download_speed");
        // The stored download speed is positive and a whole multiple of 1000.
        assertTrue(speed > 0 && speed % 1000 == 0);
        // The shown speed is a decimal number with an optional K, M, G or T prefix before "bps".
        assertTrue(text(activity, R.id.speedtest_result_download).matches("[\\d.]+ [KMGT]?bps"));
        // The device name is built from the manufacturer, the model and the Android release,
        // joined by spaces.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE, stored.getString("device_name"));
        assertEquals("Latency: " + stored.getLong("latency") + " ms", text(activity, R.id.speedtest_result_latency));
        assertEquals("Provider: Loopback Broadband", text(activity, R.id.speedtest_result_isp));
    }

    @Test
    public void testAgainFetchesTheSettingsAnew() throws Exception {
        SpeedTestActivity activity = measure(open());
        // Under the server's thresholds, grade A means the measured speed was above 25000000.
        assertEquals("A", text(activity, R.id.speedtest_result_grade));
        mSpeedTest.put("grades", new JSONObject().put("slow", 7000000).put("average", 9000000));
        activity.findViewById(R.id.test_again).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Test again first swaps in the loading fragment; executePendingTransactions makes that
        // swap visible at once.
        assertTrue(shown(activity) instanceof LoadingFragment);
        Fixtures.waitFor(() -> shown(activity) instanceof SpeedTestFragment);
        // The new thresholds show that the settings were fetched again, not reused.
        assertEquals(7000000, activity.getGradeSlow());
        assertEquals(9000000, activity.getGradeAverage());
    }

    @Test
    public void sendingResultsSignedOutIsRefusedWithAMessage() throws Exception {
        SpeedTestActivity activity = measure(open());
        activity.findViewById(R.id.send_results).performClick();
        assertEquals(activity.getString(R.string.speedtest_login), ShadowToast.getTextOfLatestToast());
        // The screen refuses while signed out before any request is made, so nothing reaches the
        // sent list.
        assertEquals(0, mSpeedTest.getJSONArray("sent").length());
    }

    @Test
    public void sendingResultsSignedInStoresThemForTheUser() throws Exception {
        JSONObject device = mBackend.data().getJSONArray("devices").getJSONObject(0);
        // Signs in with the first device's key and username, which the server accepts.
        Utils.login(RuntimeEnvironment.getApplication(), device.getString("api_auth_key"), device.getString("username"));
        SpeedTestActivity activity = measure(open());
        activity.findViewById(R.id.send_results).performClick();
        String sent = activity.getString(R.string.speedtest_results_sent);
        Fixtures.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        JSONObject result = mSpeedTest.getJSONArray("sent").getJSONObject(0);
        assertEquals(device.getString("username"), result.getString("username"));
        // The sent result carries the same download speed as the stored measurement.
        assertEquals(mSpeedTest.getJSONArray("results").getJSONObject(0).getLong("download_speed"), result.getLong("download_speed"));

        // A key the server doesn't know: its refusal is shown.
        Utils.login(activity, "unknown", "demo");
        activity.findViewById(R.id.send_results).performClick();
        Fixtures.waitFor(() -> !sent.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("401. Not signed in:Sign in to send your results.", ShadowToast.getTextOfLatestToast());
        // The refused send adds nothing, so the earlier send is still the only entry.
        assertEquals(1, mSpeedTest.getJSONArray("sent").length());
    }

    @Test
    public void gradesAreInclusiveUpperBounds() throws Exception {
        SpeedTestActivity activity = open();
        // Each threshold is an inclusive upper bound: 5000000 is still C, 5000001 is B, 25000000
        // is still B, and 25000001 is A.
        long[] speeds = {5000000, 5000001, 25000000, 25000001};
        String[] grades = {"C", "B", "B", "A"};
        int[] colors = {R.color.speedtest_grade_slow, R.color.speedtest_grade_average, R.color.speedtest_grade_average, R.color.speedtest_grade_fast};
        int[] messages = {R.string.speedtest_result_slow, R.string.speedtest_result_average, R.string.speedtest_result_average, R.string.speedtest_result_fast};
        for (int i = 0; i < speeds.length; i++) {
            results(activity, speeds[i]);
            assertEquals(grades[i], text(activity, R.id.speedtest_result_grade));
            assertEquals(activity.getString(messages[i]), text(activity, R.id.speedtest_result));
            assertEquals(activity.getResources().getColor(colors[i]), ((TextView) activity.findViewById(R.id.speedtest_result_grade)).getCurrentTextColor());
        }

        // A recreated results screen grades by the same thresholds.
        ActivityController<SpeedTestActivity> controller = Robolectric.buildActivity(SpeedTestActivity.class).setup();
        Fixtures.waitFor(() -> shown(controller.get()) instanceof SpeedTestFragment);
        results(controller.get(), 5000000);
        // Recreating the activity rebuilds the results fragment, which must apply the same
        // thresholds and grade 5000000 as C.
        assertEquals("C", text(controller.recreate().get(), R.id.speedtest_result_grade));
    }

    @Test
    public void speedsAreShownWithDecimalPrefixes() throws Exception {
        SpeedTestActivity activity = open();
        // 0 shows as "0 Mbps"; values below 1000 show in plain bps; 1000 shows as 1.0 Kbps;
        // 2500000 / 1000000 shows as 2.5 Mbps; and 1234567000 shows as 1.234 Gbps, so digits after
        // the third decimal are dropped rather than rounded up.
        long[] speeds = {0, 999, 1000, 2500000, 1234567000};
        String[] shown = {"0 Mbps", "999 bps", "1.0 Kbps", "2.5 Mbps", "1.234 Gbps"};
        for (int i = 0; i < speeds.length; i++) {
            results(activity, speeds[i]);
            assertEquals(shown[i], text(activity, R.id.speedtest_result_download));
        }
    }

    @Test
    public void errorScreens() throws Exception {
        // The settings succeed here, but the download itself fails, which gives the exception
        // message.
        mSpeedTest.put("download_url", "/media/speedtest/missing.bin");
        assertError(measure(open()), "Speed test failed", R.string.speedtest_error_message_exception);

        // A download URL that isn't a URL fails when the test starts, which gives the init error
        // message.
        mSpeedTest.put("download_url", "no url");
        assertError(measure(open()), "Speed test failed", R.string.speedtest_init_error_message);

        // With no download_url, the server answers 503 with its own title and message, and the
        // screen shows them as they are.
        mSpeedTest.remove("download_url");
        SpeedTestActivity refused = open();
        assertEquals("503. Speed test unavailable", text(refused, R.id.error_title));
        assertEquals("No test server is available. Please try again later.", text(refused, R.id.error_message));

        // With no speed_test at all, the settings request fails, and the screen shows the general
        // connection error.
        mBackend.data().remove("speed_test");
        assertError(open(), "Connection problem", R.string.communication_error_details);
    }

    private static void assertError(SpeedTestActivity activity, String title, int message) throws Exception {
        assertEquals(title, text(activity, R.id.error_title));
        assertEquals(activity.getString(message), text(activity, R.id.error_message));
    }

    /** The screen once the settings answer came: the speed test or an error. */
    private static SpeedTestActivity open() throws Exception {
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        // The settings answer can lead to either fragment, so the wait accepts both.
        Fixtures.waitFor(() -> shown(activity) instanceof SpeedTestFragment || shown(activity) instanceof ErrorFragment);
        return activity;
    }

    /** Starts the test and waits for its results or an error. */
    private static SpeedTestActivity measure(SpeedTestActivity activity) throws Exception {
        activity.findViewById(R.id.start).performClick();
        // A download can end in results or in an error, so the wait accepts both.
        Fixtures.waitFor(() -> shown(activity) instanceof SpeedTestResultsFragment || shown(activity) instanceof ErrorFragment);
        return activity;
    }

    private static void results(SpeedTestActivity activity, long speed) {
        // commitNow shows results for a given speed at once, without a download, so the text can
        // be read right after this call.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, SpeedTestResultsFragment.newInstance(speed, 20, "ISP")).commitNow();
    }

    private static Fragment shown(SpeedTestActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

}
