/*
 * Holds process-wide setup and app-wide state. onCreate sets a TLSv1.2-based socket factory as the
 * HttpsURLConnection default, then starts Twitter through Fabric, the Facebook SDK, a
 * Recommendations object and the cast manager. processSettings fetches backend settings at most
 * once per successful parse. It fills the main menu items, the search permission and the player
 * timeout, and writes dictionary strings to a private SharedPreferences file. It calls back after
 * a cached hit, a success, a non-200 status, a JSON error or a transport error. resetSettings
 * restores the defaults and clears the cache flag, so the next processSettings call fetches again.
 */
package com.raltatia.ui.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.Recommendations;
import com.raltatia.ui.helper.TLS12SocketFactory;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnApplicationSettingsRetrieved;
import com.raltatia.ui.welcome.MainMenuItem;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends MultiDexApplication {
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
    public static final boolean PRIMARY_DEVICE_REGISTRATION = false;
    public static final String PRIMARY_DEVICE_TYPE = "";
    public static final String PRIMARY_DEVICE_SECRET_KEY = "";
    public static final String TAG_HLS_ADAPTIVE_STREAMING = "HLS-Adaptive-Streaming";
    /**
     * Names of the private SharedPreferences files. processSettings writes dictionary strings into
     * the first.
     */
    public static final String DICTIONARY_PREFERENCES_FILE = "DictionaryPreferences";
    public static final String VIDEO_LIBRARY_NETWORKS_PREFERENCES_FILE = "VideoLibraryNetworksPreferences";
    /**
     * Feature switches held as public static final booleans, so Java inlines their values into any
     * class that reads them. Changing one needs those classes rebuilt.
     */
    public static final boolean MODULE_CAST = true;
    public static final boolean MODULE_AFFILIATES = false;
    public static final boolean MODULE_APPS_LISTING = false;
    public static final boolean MODULE_ANNOTATIONS = false;
    public static final boolean MODULE_DVR = false;
    public static final boolean MODULE_AMAZON = false;
    public static final boolean MODULE_PEER5 = false;
    public static final boolean MODULE_STB = false;
    public static final boolean MODULE_RADIO = true;

    private Recommendations recommendations;
    /**
     * Both getters return these lists themselves rather than copies, so callers add to and read
     * the same shared lists. resetSettings does not touch them.
     */
    private ArrayList<Integer> expiredPreviewChannels = new ArrayList<>();
    private ArrayList<Integer> expiredRequiredMembershipTimeouts = new ArrayList<>();
    /**
     * Gates processSettings. It is set to true only after a 200 response has been parsed to the
     * end, so any failure leaves it false and the next call fetches again.
     */
    private boolean settingsRetrieved = false;
    private List<MainMenuItem> mainMenuItems = new ArrayList<>();
    private boolean permissionUseSearch = false;
    /**
     * 90 min × 60 s × 1000 ms = 5,400,000 ms. Settings may override this in minutes, and
     * resetSettings restores it.
     */
    private int playerTimeout = 90*60*1000; // by default 1h30

    @Override
    public void onCreate() {
        super.onCreate();

        // Set specific SSL socketfactory
        try {
            // init(null, null, null) uses the default key managers, trust managers and random
            // source. If "TLSv1.2" is unavailable or init fails, the error is only logged and the
            // previous default factory stays in place.
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, null);
            SSLSocketFactory sslSocketFactory = new TLS12SocketFactory(sc.getSocketFactory());

            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e(GraphRequest.TAG, "Error while setting TLS v1.2 for HttpsURLConnection", e);
        }

        // Init Twitter
        TwitterAuthConfig authConfig =
                new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);

        Fabric.with(this, new Twitter(authConfig));

        // Init Facebook
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Init Recommendations
        recommendations = new Recommendations(getApplicationContext());

        // Init VideoCastManager
        Utils.initVideoCastManager(this, getString(R.string.media_receiver_application_id));
    }

    public ArrayList<Integer> getExpiredPreviewChannels() {
        return expiredPreviewChannels;
    }

    public ArrayList<Integer> getExpiredRequiredMembershipTimeouts() {
        return expiredRequiredMembershipTimeouts;
    }

    /**
     * The callback receives this application object, from which the caller reads the parsed state
     * through the getters below.
     */
    public void processSettings(final OnApplicationSettingsRetrieved onApplicationSettingsRetrieved) {
        if (settingsRetrieved) {
            onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);
        } else {
            Api api = Api.getInstance(getApplicationContext());

            api.getSettings(
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                int status = response.getInt("status");

                                if (status == 200) {
                                    // The list is cleared before parsing so a repeat fetch does
                                    // not duplicate entries. If parsing throws partway through,
                                    // the list keeps only the items added before the failure.
                                    mainMenuItems.clear();

                                    JSONObject _settings = response.getJSONObject("settings");
                                    JSONObject _mainMenu = _settings.getJSONObject("main_menu");

                                    if (_mainMenu.has("items")) {
                                        JSONArray items = _mainMenu.getJSONArray("items");

                                        for (int i = 0; i < items.length(); i++) {
                                            JSONObject item = items.getJSONObject(i);

                                            MainMenuItem newItem = new MainMenuItem(
                                                    item.getString("name")
                                            );

                                            // Keeps just the file name without its last extension.
                                            // For example, a path ending in "icons/home.png" gives
                                            // "home", and "a.b.png" gives "a.b".
                                            Uri iconPath = Uri.parse(item.getString("icon"));
                                            String icon = iconPath.getLastPathSegment();

                                            // Requiring indexOf > 0 leaves a name that starts with
                                            // a dot, such as ".png", unchanged.
                                            if (icon.indexOf(".") > 0) {
                                                icon = icon.substring(0, icon.lastIndexOf("."));
                                            }

                                            newItem.setIcon(icon);

                                            newItem.setTarget(
                                                    item.getString("action_target")
                                            );
                                            newItem.setTargetId(
                                                    item.getInt("action_id")
                                            );

                                            mainMenuItems.add(newItem);
                                        }
                                    }

                                    // "permissions" must exist: getJSONObject throws when it is
                                    // missing, so the flag is not set and the cache flag stays
                                    // false. A missing "use_search" key only resets search to
                                    // false.
                                    JSONObject permissions = _settings.getJSONObject("permissions");
                                    if (permissions.has("use_search")) {
                                        setPermissionUseSearch(permissions.getBoolean("use_search"));
                                    } else {
                                        setPermissionUseSearch(false);
                                    }

                                    if (_settings.has("dictionary")) {
                                        // Store dictionary preferences
                                        JSONObject playbackErrors = _settings.getJSONObject("dictionary").getJSONObject("playback_errors");
                                        JSONObject playerTimeout = _settings.getJSONObject("dictionary").getJSONObject("playerTimeout");

                                        SharedPreferences dictionaryPreferences =
                                                MyApplication.this.getSharedPreferences(DICTIONARY_PREFERENCES_FILE, Context.MODE_PRIVATE);

                                        // Open shared preferences for edit
                                        SharedPreferences.Editor dictionaryEditor =
                                                dictionaryPreferences.edit();

                                        // Save dictionary preferences
                                        dictionaryEditor.putString("channel_playback_error", playbackErrors.getString("channel_playback_error"));
                                        dictionaryEditor.putString("video_playback_error", playbackErrors.getString("video_playback_error"));

                                        try {
                                            // The four timeout strings are stored in order until
                                            // the first missing one. The ones after it are
                                            // skipped, and the two playback strings are still
                                            // saved.
                                            dictionaryEditor.putString("player_timeout_message", playerTimeout.getString("player_timeout_message"));
                                            dictionaryEditor.putString("player_paused_message", playerTimeout.getString("player_paused_message"));
                                            dictionaryEditor.putString("player_timeout_option", playerTimeout.getString("player_timeout_option"));
                                            dictionaryEditor.putString("player_paused_option", playerTimeout.getString("player_paused_option"));
                                        } catch (JSONException e) {
                                            // Player timeout messages are optional
                                        }

                                        // apply() writes the preferences in the background, so the
                                        // callback can fire before the file is on disk.
                                        dictionaryEditor.apply();
                                    }

                                    if (_settings.has("playerTimeout")) {
                                        // Converts minutes to milliseconds, so 30 gives 1,800,000.
                                        // In int, values above 35,791 minutes overflow.
                                        setPlayerTimeout(_settings.getInt("playerTimeout")*60*1000);
                                    }

                                    // Set just before the callback, so the callback and any later
                                    // call both see the cached state.
                                    settingsRetrieved = true;
                                    onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);
                                } else onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);
                            } catch (JSONException exception) {
                                Log.e(GraphRequest.TAG, (!TextUtils.isEmpty(exception.getMessage()))?exception.getMessage():exception.toString());

                                onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.e(GraphRequest.TAG, (!TextUtils.isEmpty(volleyError.getMessage()))?volleyError.getMessage():volleyError.toString());

                            onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);
                        }
                    }
            );
        }
    }

    public Recommendations getRecommendations() {
        return recommendations;
    }

    public List<MainMenuItem> getMainMenuItems() {
        return mainMenuItems;
    }

    public boolean hasPermissionUseSearch() {
        return permissionUseSearch;
    }

    public void setPermissionUseSearch(boolean permissionUseSearch) {
        this.permissionUseSearch = permissionUseSearch;
    }

    public int getPlayerTimeout() {
        return playerTimeout;
    }

    public void setPlayerTimeout(int playerTimeout) {
        this.playerTimeout = playerTimeout;
    }

    public void resetSettings() {
        // A new list is assigned rather than clearing the old one, so a list obtained earlier from
        // getMainMenuItems keeps its items. The expired lists and recommendations are left as they
        // are.
        this.settingsRetrieved = false;
        this.mainMenuItems = new ArrayList<>();
        this.permissionUseSearch = false;
        this.playerTimeout = 90*60*1000; // by default
    }
}
