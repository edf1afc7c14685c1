/*
 * Checks PlaybackTimer, which measures playback time between start and stop on the main looper
 * clock. Its DeviceNotifier reports the seconds to the fixture backend under the device's
 * ANDROID_ID. With the linked id, the backend's first device gets playback_time and updated set.
 * With an id the backend doesn't know, the listener gets onNoApiAuth and nothing is recorded.
 */
package com.raltatia.ui.notify;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTimerTest {

    /**
     * This is the ANDROID_ID under which the first test's playback time lands on the backend's
     * first device.
     */
    private static final String LINKED_DEVICE_ID = "7f3a9c21d04e5b68";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private Backend mBackend;

    @Before
    public void setUp() {
        mBackend = Fixtures.backend();
    }

    private JSONObject device() throws JSONException {
        return mBackend.data().getJSONArray("devices").getJSONObject(0);
    }

    private void setDeviceId(String id) {
        // Writes the secure-settings ANDROID_ID that the timer's notifier reports as the device
        // id.
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void playbackTimeIsRecordedFromTheFirstStart() throws Exception {
        setDeviceId(LINKED_DEVICE_ID);
        // The old updated value lets the test check later that the report changed it.
        long updatedBefore = device().getLong("updated");
        PlaybackTimer timer = PlaybackTimer.getInstance(mContext);

        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A second start while running keeps the first start time.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        timer.stop();
        // The report reaches the backend asynchronously, so the test polls until the stored value
        // equals 90.
        Fixtures.waitFor(() -> device().getLong("playback_time") == 90);
        assertTrue(device().getLong("updated") > updatedBefore);
    }

    @Test
    public void anUnlinkedDeviceGetsNoAuth() throws Exception {
        setDeviceId("0000000000000001");
        // Even an id the backend doesn't know is still read and reported as the device id.
        assertNotNull(PlaybackTimer.getInstance(mContext).getDeviceNotifier().getDeviceId());

        final String[] answer = new String[1];
        PlaybackTimer.getInstance(mContext).getDeviceNotifier().sendNotification(0L, new DeviceNotifier.OnNotifyDeviceListener() {
            @Override
            public void onApiAuthKey(String apiAuthKey, String username) {
                answer[0] = "key";
            }

            @Override
            public void onNoApiAuth() {
                answer[0] = "none";
            }
        });
        Fixtures.waitFor(() -> answer[0] != null);
        // The backend refuses the unknown id, so the listener gets onNoApiAuth rather than a key.
        assertEquals("none", answer[0]);
        // The refused report leaves the first device's playback time untouched.
        assertEquals(0, device().getLong("playback_time"));
    }
}
