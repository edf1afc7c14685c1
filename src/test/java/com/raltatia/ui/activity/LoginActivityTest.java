package com.raltatia.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.welcome.MainMenuItem;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.raltatia.ui.Fixtures.click;
import static com.raltatia.ui.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The id this device signs in with, read from Settings.Secure.ANDROID_ID; the tests look for
     * it in the backend's device records.
     */
    private static final String DEVICE_ID = "0a1b2c3d4e5f6071";

    private Backend mBackend;
    private LoginActivity mActivity;

    @Before
    public void setUp() {
        mBackend = Fixtures.backend();
        mActivity = Robolectric.setupActivity(LoginActivity.class);
        // Written after the activity is set up but before any login click, which is where the
        // tests expect the id to be read.
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /**
     * Package-private so that the register and resend tests can reuse it; the text is set
     * directly, without key events.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void login(String username, String password) {
        type(mActivity, R.id.username, username);
        type(mActivity, R.id.password, password);
        // Fails the test when no visible view shows exactly "Login", for example while the error
        // screen has replaced the form.
        click(mActivity, "Login");
    }

    @Test
    public void signingInLinksThisDeviceStoresTheSessionAndResetsTheSettings() throws Exception {
        // The list held before login; the assertNotSame below shows login made the application
        // swap it for a new one.
        List<MainMenuItem> menu = ((MyApplication) mActivity.getApplication()).getMainMenuItems();

        login("demo", "demo1234");
        // A successful login is seen as the activity finishing.
        Fixtures.waitFor(() -> mActivity.isFinishing());

        Api api = Api.getInstance(mActivity);
        assertTrue(api.isLoggedIn());
        String key = mActivity.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE).getString(Api.KEY_API_AUTH_KEY, null);
        // apiAuthKeyChanged returning false for the stored key shows that Api holds the same key
        // it wrote to preferences.
        assertFalse(api.apiAuthKeyChanged(key));
        assertNotSame(menu, ((MyApplication) mActivity.getApplication()).getMainMenuItems());

        JSONArray devices = mBackend.data().getJSONArray("devices");
        // The newly linked device is the last record; it carries this device's id, the username,
        // the stored key and primary set to false.
        JSONObject device = devices.getJSONObject(devices.length() - 1);
        assertEquals(DEVICE_ID + "|demo|" + key + "|false", device.getString("id") + "|" + device.getString("username")
                + "|" + device.getString("api_auth_key") + "|" + device.getBoolean("primary"));
    }

    @Test
    public void emptyFieldsWrongPasswordsAndInactiveAccountsAreRefused() throws Exception {
        EditText username = mActivity.findViewById(R.id.username);
        EditText password = mActivity.findViewById(R.id.password);

        login("", "demo1234");
        assertEquals(mActivity.getString(R.string.validate_login_empty), username.getError());
        login("demo", "");
        // Filling the username clears its error, so each attempt checks the fields again rather
        // than keeping stale errors.
        assertNull(username.getError());
        assertEquals(mActivity.getString(R.string.validate_password_empty), password.getError());

        login("demo", "demo12345");
        // The error screen shows the backend's status and message, and the form is hidden behind
        // it.
        assertEquals("401. Wrong username or password", text(mActivity, R.id.error_title));
        assertFalse(mActivity.findViewById(R.id.login_form).isShown());

        // Try again brings the form back.
        click(mActivity, "Try again");
        assertTrue(mActivity.findViewById(R.id.login_form).isShown());
        // findViewById returns null here, so the error title has been removed from the views, not
        // just hidden.
        assertNull(mActivity.findViewById(R.id.error_title));

        login("newbie@example.com", "newbie1234");
        assertEquals("403. Account not activated", text(mActivity, R.id.error_title));
        assertFalse(Api.getInstance(mActivity).isLoggedIn());
        // The device records are expected to stay at 3, so none of the refused attempts linked
        // this device.
        assertEquals(3, mBackend.data().getJSONArray("devices").length());
    }

    @Test
    public void aDevicePastTheAccountsLimitReplacesOneOfItsDevices() throws Exception {
        login("family", "family1234");
        // Past the limit, the device list takes the form's place instead of the login completing.
        Fixtures.waitFor(() -> mActivity.findViewById(R.id.login_devices).isShown());
        assertEquals("Device limit reached", text(mActivity, R.id.login_devices_title));
        assertFalse(mActivity.findViewById(R.id.login_form).isShown());

        // "Replace" opens a confirm dialog; its positive button sends the replacement, after which
        // the screen starts WelcomeActivity.
        click(mActivity, "Replace");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // This device took the Kitchen TV's place in the account; the welcome screen's notifier
        // signs it in.
        JSONArray devices = mBackend.data().getJSONArray("devices");
        // The count stays at 3: index 1 now names the Phone and index 2 is this device under
        // "family".
        assertEquals(3, devices.length());
        JSONObject device = devices.getJSONObject(2);
        assertEquals("Phone|0a1b2c3d4e5f6071|family", devices.getJSONObject(1).getString("name") + "|"
                + device.getString("id") + "|" + device.getString("username"));
    }
}
