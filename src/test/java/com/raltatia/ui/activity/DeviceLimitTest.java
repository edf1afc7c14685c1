package com.raltatia.ui.activity;

import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceLimitTest {

    @Test
    public void aDevicePastTheAccountsLimitReplacesOneOfItsDevices() throws Exception {
        Backend backend = Fixtures.backend();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6071");
        LoginActivityTest.type(activity, R.id.username, "family");
        LoginActivityTest.type(activity, R.id.password, "family1234");
        LoginActivityTest.click(activity, "Login");
        Fixtures.waitFor(() -> activity.findViewById(R.id.login_devices).isShown());
        assertEquals("Device limit reached", ((TextView) activity.findViewById(R.id.login_devices_title)).getText().toString());
        assertFalse(activity.findViewById(R.id.login_form).isShown());

        LoginActivityTest.click(activity, "Replace");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // This device took the Kitchen TV's place in the account; the welcome screen's notifier
        // signs it in.
        JSONArray devices = backend.data().getJSONArray("devices");
        assertEquals(3, devices.length());
        JSONObject device = devices.getJSONObject(2);
        assertEquals("Phone|0a1b2c3d4e5f6071|family", devices.getJSONObject(1).getString("name") + "|"
                + device.getString("id") + "|" + device.getString("username"));
    }
}
