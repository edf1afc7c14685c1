/*
 * Runs on the IntentService worker thread. It gets a push token and compares it with the last
 * token the backend accepted. Only when the two differ does it send the token with the device id
 * through Api. The response callback stores the accepted token in "GcmPreferences".
 */
package com.raltatia.ui.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.notify.PlaybackTimer;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Registers this device for push messages: gets a token from the push service and registers it
 * with the backend under the device's id. A token the backend has taken already is not sent
 * again, so the service can run on every start of the welcome screen.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getName();
    private static final String PREFERENCES_FILE = "GcmPreferences";
    private static final String KEY_REGISTERED_TOKEN = "registered_token";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String token;
        try {
            // This call blocks, which is allowed because onHandleIntent runs off the main thread.
            // An IOException ends the run with nothing sent.
            token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        } catch (IOException e) {
            Log.e(TAG, "No push token: " + e);
            return;
        }
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // On the first run no token is stored, so the default null never equals the token and the
        // token is sent.
        if (token.equals(preferences.getString(KEY_REGISTERED_TOKEN, null))) {
            return;
        }
        String deviceId = PlaybackTimer.getInstance(this).getDeviceNotifier().getDeviceId();
        Api.getInstance(this).registerPushToken(deviceId, token, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optInt gives 0 when the status is missing, which counts as a refusal. Only an
                // accepted token is stored, so a refused or failed token is sent again on the next
                // run.
                if (response.optInt("status") == 200) {
                    preferences.edit().putString(KEY_REGISTERED_TOKEN, token).apply();
                } else {
                    Log.e(TAG, "Push token refused: " + response.optString("reason"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
            }
        });
    }
}
