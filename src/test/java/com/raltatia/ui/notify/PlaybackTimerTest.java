package com.raltatia.ui.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.Utils;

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
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTimerTest {

    private static final String LINKED_DEVICE_ID = "7f3a9c21d04e5b68";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private Backend mBackend;
    private final String[] mAnswer = new String[3];

    @Before
    public void setUp() {
        mBackend = Fixtures.backend();
    }

    private JSONObject device() throws JSONException {
        return mBackend.data().getJSONArray("devices").getJSONObject(0);
    }

    private void setDeviceId(String id) {
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private void notifyDevice() throws Exception {
        PlaybackTimer.getInstance(mContext).getDeviceNotifier().sendNotification(0L, new DeviceNotifier.OnNotifyDeviceListener() {
            @Override
            public void onApiAuthKey(String apiAuthKey, String username) {
                mAnswer[0] = "key";
                mAnswer[1] = apiAuthKey;
                mAnswer[2] = username;
            }

            @Override
            public void onNoApiAuth() {
                mAnswer[0] = "none";
            }
        });
        Fixtures.waitFor(() -> mAnswer[0] != null);
    }

    @Test
    public void playbackTimeIsRecordedAndALinkedDeviceGetsItsKey() throws Exception {
        setDeviceId(LINKED_DEVICE_ID);
        long updatedBefore = device().getLong("updated");
        PlaybackTimer timer = PlaybackTimer.getInstance(mContext);

        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A second start while running keeps the first start time.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        timer.stop();
        Fixtures.waitFor(() -> device().getLong("playback_time") == 90);
        assertTrue(device().getLong("updated") > updatedBefore);

        notifyDevice();
        assertEquals("key", mAnswer[0]);
        assertEquals(device().getString("api_auth_key"), mAnswer[1]);
        assertEquals("demo", mAnswer[2]);

        // What WelcomeActivity does with the key: it signs the device in, into the session that
        // Api sends.
        Utils.login(mContext, mAnswer[1], mAnswer[2]);
        SharedPreferences session = mContext.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE);
        assertEquals(mAnswer[1], session.getString(Api.KEY_API_AUTH_KEY, null));
        assertEquals("demo", session.getString(Api.KEY_USERNAME, null));
    }

    @Test
    public void anUnlinkedDeviceGetsNoAuth() throws Exception {
        setDeviceId("0000000000000001");
        assertNotNull(PlaybackTimer.getInstance(mContext).getDeviceNotifier().getDeviceId());

        notifyDevice();
        assertEquals("none", mAnswer[0]);
        assertEquals(0, device().getLong("playback_time"));
    }
}
