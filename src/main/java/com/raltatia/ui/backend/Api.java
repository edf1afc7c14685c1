package com.raltatia.ui.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.notify.PlaybackTimer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The backend's REST API. One process-wide instance and one request queue, so a cancel by tag
 * reaches the requests of every caller. Each request is tagged "Api:" + its name. Answers reach
 * the listener as parsed, with the API's own "status" field in the body; transport errors reach
 * the error listener. The session (API auth key and username) is kept in "ApiPreferences".
 */
public class Api {
    public static final String PREFERENCES_FILE = "ApiPreferences";
    public static final String KEY_API_AUTH_KEY = "api_auth_key";
    public static final String KEY_USERNAME = "username";
    private static final String HEADER_API_AUTH_KEY = "X-Api-Auth-Key";
    private static final int TIMEOUT_MS = 15000;
    private static final String TAG = Api.class.getName();

    private static Api mInstance;

    private final Context mContext;
    private final RequestQueue mRequestQueue;
    private final String mBaseUrl;

    private Api(Context context) {
        mContext = context.getApplicationContext();
        mRequestQueue = Volley.newRequestQueue(mContext);
        mBaseUrl = mContext.getString(R.string.api_base_url);
    }

    public static synchronized Api getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Api(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public void cancelAll(String tag) {
        mRequestQueue.cancelAll(tag);
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    private String getApiAuthKey() {
        return getPreferences().getString(KEY_API_AUTH_KEY, null);
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getApiAuthKey());
    }

    /**
     * True when the given key differs from the stored one.
     */
    public boolean apiAuthKeyChanged(String apiAuthKey) {
        return !TextUtils.equals(apiAuthKey, getApiAuthKey());
    }

    private void send(int method, String path, JSONObject body, String name,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        final String apiAuthKey = getApiAuthKey();
        JsonObjectRequest request = new JsonObjectRequest(method, mBaseUrl + path, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (!TextUtils.isEmpty(apiAuthKey)) {
                    headers.put(HEADER_API_AUTH_KEY, apiAuthKey);
                }
                return headers;
            }
        };
        // Volley cancels by the tag's identity: the interned string is the one that the screens'
        // cancelAll("Api:...") literals name.
        request.setTag(("Api:" + name).intern());
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(request);
    }

    private void get(String path, String name, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, path, null, name, listener, errorListener);
    }

    private void post(String path, JSONObject body, String name, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, path, body, name, listener, errorListener);
    }

    /**
     * A request body from names and values in turn; a null value leaves its name out.
     */
    private static JSONObject body(Object... namesAndValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    // ---- Settings and home

    public void getSettings(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("settings", "getSettings", listener, errorListener);
    }

    public void getRecommendations(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("recommendations", "getRecommendations", listener, errorListener);
    }

    // ---- Device notifier

    /**
     * Reports this device in use and the seconds it played. The answer carries "api_auth_key" and
     * "username" when the device is linked to an account.
     */
    public void notifyDevice(String deviceId, String deviceName, long playbackTime,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("devices/notify", body("id", deviceId, "name", deviceName, "playback_time", playbackTime), "notifyDevice", listener, errorListener);
    }

    // ---- Guide

    public void getGuide(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("guide", "getGuide", listener, errorListener);
    }

    // ---- Speed test

    public void getSpeedTestSettings(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("speedtest/settings", "getSpeedTestSettings", listener, errorListener);
    }

    /**
     * Stores a result with the device that measured it, signed in or not.
     */
    public void storeSpeedTestResult(long downloadSpeed, long latency, String deviceName,
                                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("speedtest/results", body("download_speed", downloadSpeed, "latency", latency, "device_name", deviceName),
                "storeSpeedTestResult", listener, errorListener);
    }

    /**
     * Sends a result to the signed-in user's account.
     */
    public void sendSpeedTestResult(long downloadSpeed, long latency,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("speedtest/results/send", body("download_speed", downloadSpeed, "latency", latency), "sendSpeedTestResult", listener, errorListener);
    }

    // ---- Sign-in and upgrade

    /**
     * Signs in with a username or email address and links this device to the account. The answer
     * carries "api_auth_key" and "username".
     */
    public void login(String username, String password, String deviceId, String deviceName,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("users/login", body("username", username, "password", password, "device_id", deviceId, "device_name", deviceName),
                "login", listener, errorListener);
    }

    /**
     * Creates an account that is not activated yet; the backend sends the activation email.
     */
    public void register(String username, String email, String password,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("users/register", body("username", username, "email", email, "password", password), "register", listener, errorListener);
    }

    public void resendActivationEmail(String email, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("users/activation_email", body("email", email), "resendActivationEmail", listener, errorListener);
    }

    /**
     * The packages that unlock the channel, in "packages".
     */
    public void getPackages(int channelId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("channels/" + channelId + "/packages", "getPackages", listener, errorListener);
    }

    public void buyPackage(int packageId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("packages/" + packageId + "/buy", null, "buyPackage", listener, errorListener);
    }

    // ---- Video library

    /**
     * The answer's "category" carries the id of the category whose children are the networks,
     * above 0 only when there are networks.
     */
    public void getVideoNetworksRoot(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("video/networks/root", "getVideoNetworksRoot", listener, errorListener);
    }

    public void getPopularVideoCategories(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("video/popular/categories", "getPopularVideoCategories", listener, errorListener);
    }

    public void getPopularVideoNetworks(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("video/popular/networks", "getPopularVideoNetworks", listener, errorListener);
    }

    public void getPopularVideoEpisodes(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("video/popular/episodes", "getPopularVideoEpisodes", listener, errorListener);
    }

    public void getLatestVideoEpisodes(int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("video/latest?offset=" + offset + "&limit=" + limit, "getLatestVideoEpisodes", listener, errorListener);
    }

    /**
     * A category (0: the top level) with its subcategories and a page of its videos.
     */
    public void getVideoCategory(int id, int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("video/categories/" + id + "?offset=" + offset + "&limit=" + limit, "getVideoCategory", listener, errorListener);
    }

    /**
     * The answer's "video" also carries its "sources".
     */
    public void getVideo(int id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("video/videos/" + id, "getVideo", listener, errorListener);
    }

    // ---- Channels, radio and playback

    /**
     * The OTT channels, or the social broadcasts; each kind has its own tag, so a load of one can
     * be cancelled alone.
     */
    public void getChannels(boolean socialBroadcasts, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        if (socialBroadcasts) {
            get("social_broadcasts", "getSocialBroadcasts", listener, errorListener);
        } else {
            get("channels", "getOTTChannels", listener, errorListener);
        }
    }

    public void getRadioChannels(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("radios", "getRadioChannels", listener, errorListener);
    }

    public void getChannel(int channelId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("channels/" + channelId, "getChannel", listener, errorListener);
    }

    public void getRadioChannel(int radioId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("radios/" + radioId, "getRadioChannel", listener, errorListener);
    }

    /**
     * Sets the programme on air as the channel's current event, then calls the listener; the
     * listener is called when there is none or the request fails too, with the event unchanged.
     */
    public void loadCurrentEvent(final Channel channel, final OnCurrentEventListener listener) {
        get("channels/" + channel.getId() + "/event", "getCurrentEvent", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        channel.setCurrentEvent(ApiHelper.getEventFromJson(response.getJSONObject("event")));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
                listener.onCurrentEvent(channel);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                listener.onCurrentEvent(channel);
            }
        });
    }

    public void reportPlaybackError(String user, String deviceId, String deviceName, String url, String type,
                                    int channelId, int errorCount, String message, String details,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("playback_errors", body("user", user, "device_id", deviceId, "device_name", deviceName, "url", url,
                "type", type, "channel_id", channelId, "error_count", errorCount, "message", message, "details", details),
                "reportPlaybackError", listener, errorListener);
    }

    // ---- DVR

    /**
     * The recordings, with the DVR's usage limit.
     */
    public void getDvrFiles(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("dvr", "getDvrFiles", listener, errorListener);
    }

    /**
     * One recording, by its event id.
     */
    public void getDvr(int dvrId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("dvr/" + dvrId, "getDvr", listener, errorListener);
    }

    // ---- Welcome, push registration and account

    /**
     * The device's location, found from the address it calls from: "location" (city and country
     * code) and "timezone".
     */
    public void getLocation(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("location", "getLocation", listener, errorListener);
    }

    /**
     * Registers this device's push token.
     */
    public void registerPushToken(String deviceId, String token,
                                  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("devices/push_token", body("id", deviceId, "token", token), "registerPushToken", listener, errorListener);
    }

    /**
     * The signed-in account's linked "devices", and "total_devices", how many it may link.
     */
    public void getDevices(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("devices", "getDevices", listener, errorListener);
    }

    /**
     * Unlinks a device from the signed-in account. Without a session, this device may unlink one
     * of the account that refused it for want of room (login), and takes its place.
     */
    public void removeDevice(String deviceId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String thisDeviceId = PlaybackTimer.getInstance(mContext).getDeviceNotifier().getDeviceId();
        post("devices/remove", body("id", deviceId, "device_id", thisDeviceId), "removeDevice", listener, errorListener);
    }

    /**
     * The signed-in account's "subscriptions".
     */
    public void getSubscriptions(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("subscriptions", "getSubscriptions", listener, errorListener);
    }
}
