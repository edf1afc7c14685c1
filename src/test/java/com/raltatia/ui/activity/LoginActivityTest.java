package com.raltatia.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.notify.DeviceNotifier;
import com.raltatia.ui.notify.PlaybackTimer;
import com.raltatia.ui.welcome.MainMenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String DEVICE_ID = "0a1b2c3d4e5f6071";

    private Backend mBackend;
    private LoginActivity mActivity;

    @Before
    public void setUp() {
        mBackend = Fixtures.backend();
        mActivity = Robolectric.setupActivity(LoginActivity.class);
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** Clicks the shown view with exactly this text, as the user does. */
    static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The error fragment's title once it shows. */
    static String errorTitle(Activity activity) throws Exception {
        Fixtures.waitFor(() -> activity.findViewById(R.id.error_title) != null);
        return ((TextView) activity.findViewById(R.id.error_title)).getText().toString();
    }

    private void login(String username, String password) {
        type(mActivity, R.id.username, username);
        type(mActivity, R.id.password, password);
        click(mActivity, "Login");
    }

    @Test
    public void signingInLinksThisDeviceStoresTheSessionAndResetsTheSettings() throws Exception {
        List<MainMenuItem> menu = ((MyApplication) mActivity.getApplication()).getMainMenuItems();

        login("demo", "demo1234");
        Fixtures.waitFor(() -> mActivity.isFinishing());

        Api api = Api.getInstance(mActivity);
        assertTrue(api.isLoggedIn());
        String key = mActivity.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE).getString(Api.KEY_API_AUTH_KEY, null);
        assertFalse(api.apiAuthKeyChanged(key));
        assertNotSame(menu, ((MyApplication) mActivity.getApplication()).getMainMenuItems());

        JSONArray devices = mBackend.data().getJSONArray("devices");
        JSONObject device = devices.getJSONObject(1);
        assertEquals(DEVICE_ID + "|demo|" + key + "|false", device.getString("id") + "|" + device.getString("username")
                + "|" + device.getString("api_auth_key") + "|" + device.getBoolean("primary"));

        // The device notifier now hands this device the same session.
        final String[] answer = new String[1];
        PlaybackTimer.getInstance(mActivity).getDeviceNotifier().sendNotification(0L, new DeviceNotifier.OnNotifyDeviceListener() {
            @Override
            public void onApiAuthKey(String apiAuthKey, String username) {
                answer[0] = apiAuthKey + "|" + username;
            }

            @Override
            public void onNoApiAuth() {
                answer[0] = "none";
            }
        });
        Fixtures.waitFor(() -> answer[0] != null);
        assertEquals(key + "|demo", answer[0]);
    }

    @Test
    public void emptyFieldsWrongPasswordsAndInactiveAccountsAreRefused() throws Exception {
        EditText username = mActivity.findViewById(R.id.username);
        EditText password = mActivity.findViewById(R.id.password);

        login("", "demo1234");
        assertEquals(mActivity.getString(R.string.validate_login_empty), username.getError());
        login("demo", "");
        assertNull(username.getError());
        assertEquals(mActivity.getString(R.string.validate_password_empty), password.getError());

        login("demo", "demo12345");
        assertEquals("401. Wrong username or password", errorTitle(mActivity));
        assertFalse(mActivity.findViewById(R.id.login_form).isShown());

        // Try again brings the form back.
        click(mActivity, "Try again");
        shadowOf(getMainLooper()).idle();
        assertTrue(mActivity.findViewById(R.id.login_form).isShown());
        assertNull(mActivity.findViewById(R.id.error_title));

        login("newbie@example.com", "newbie1234");
        assertEquals("403. Account not activated", errorTitle(mActivity));
        assertFalse(Api.getInstance(mActivity).isLoggedIn());
        assertEquals(1, mBackend.data().getJSONArray("devices").length());
    }
}
