package com.raltatia.ui.notify;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.backend.Api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the backend that this device is in use and how long it played. The backend answers with
 * an API auth key and a username when the device is linked to an account.
 */
public class DeviceNotifier {
    private static final String TAG = DeviceNotifier.class.getName();

    public interface OnNotifyDeviceListener {
        void onApiAuthKey(String apiAuthKey, String username);

        void onNoApiAuth();
    }

    private final Context mContext;

    DeviceNotifier(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The device's Android ID, the id the backend lists this device under.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * @param playbackTime seconds played since the last notification
     * @param listener     told the answer on the main thread, or null
     */
    public void sendNotification(long playbackTime, final OnNotifyDeviceListener listener) {
        Api.getInstance(mContext).notifyDevice(getDeviceId(), getDeviceName(), playbackTime,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener == null) {
                            return;
                        }
                        try {
                            // A device not linked to any account gets another status.
                            if (response.getInt("status") == 200 && !TextUtils.isEmpty(response.optString("api_auth_key"))) {
                                listener.onApiAuthKey(response.getString("api_auth_key"), response.getString("username"));
                            } else {
                                listener.onNoApiAuth();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                            listener.onNoApiAuth();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                        if (listener != null) {
                            listener.onNoApiAuth();
                        }
                    }
                });
    }
}
