/*
 * Runs RegistrationIntentService twice against the fixture backend, checking that the first run
 * stores the device's push token under its Android ID and notes it in the GcmPreferences
 * preferences, and that the second run, finding it noted, sends nothing.
 */
package com.raltatia.ui.gcm;

import android.content.Context;
import android.provider.Settings;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Test
    public void theDevicesTokenIsRegisteredOnce() throws Exception {
        Backend backend = Fixtures.backend();
        Context context = RuntimeEnvironment.getApplication();
        // Fixing the Android ID fixes the key under which the backend stores the token.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "52c4e1f09a3b7d16");
        final JSONObject tokens = backend.data().getJSONObject("push_tokens");

        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
        Fixtures.waitFor(() -> tokens.has("52c4e1f09a3b7d16"));
        Fixtures.waitFor(() -> context.getSharedPreferences("GcmPreferences", Context.MODE_PRIVATE).contains("registered_token"));

        // A token the backend has is not sent again.
        tokens.remove("52c4e1f09a3b7d16");
        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
        // The sleep and idle give any second send time to arrive; the key staying absent shows
        // none was made.
        Thread.sleep(300);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(tokens.has("52c4e1f09a3b7d16"));
    }
}
