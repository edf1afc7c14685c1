package com.raltatia.ui.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Dvr;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;

public final class Utils {

    /**
     * The device's location, its IP address when the location was found, its time zone and the
     * weather units.
     */
    private static final String PREFERENCES_FILE = "LocationPreferences";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_LOCATION_IP = "location_ip";
    private static final String KEY_TIMEZONE = "timezone";
    private static final String KEY_WEATHER_UNITS = "weather_units";

    private Utils() {
    }

    public static boolean checkGooglePlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Stores the session that Api sends with every request, and has the next settings fetch ask
     * again, so the menu is the signed-in user's.
     */
    public static void login(Context context, String apiAuthKey, String username) {
        context.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putString(Api.KEY_API_AUTH_KEY, apiAuthKey)
                .putString(Api.KEY_USERNAME, username)
                .apply();
        ((MyApplication) context.getApplicationContext()).resetSettings();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * @return the "City,CC" location stored by setLocation, or null when none
     */
    public static String getCachedLocation(Context context) {
        return getPreferences(context).getString(KEY_LOCATION, null);
    }

    public static void setLocation(Context context, String location) {
        putString(context, KEY_LOCATION, location);
    }

    public static String getCachedLocationIp(Context context) {
        return getPreferences(context).getString(KEY_LOCATION_IP, null);
    }

    public static void setLocationIp(Context context, String ip) {
        putString(context, KEY_LOCATION_IP, ip);
    }

    public static String getCachedTimezone(Context context) {
        return getPreferences(context).getString(KEY_TIMEZONE, null);
    }

    public static void setTimezone(Context context, String timezone) {
        putString(context, KEY_TIMEZONE, timezone);
    }

    /**
     * @param units R.string.pref_units_metric or R.string.pref_units_imperial
     */
    public static void setWeatherUnits(Context context, String units) {
        putString(context, KEY_WEATHER_UNITS, units);
    }

    /**
     * The first address of the device's network interfaces that is not a loopback one.
     *
     * @return the address, or "" when there is none
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        String host = address.getHostAddress();
                        // An IPv6 address may end with its scope, as in "fe80::1%wlan0".
                        int scope = host.indexOf('%');
                        return scope < 0 ? host : host.substring(0, scope);
                    }
                }
            }
        } catch (SocketException e) {
            // No interfaces to read
        }
        return "";
    }

    /**
     * @param temperature in degrees Celsius, as the weather data hold it
     * @return the temperature in the stored units (metric unless set otherwise) with a degree sign
     */
    public static String formatTemperature(Context context, double temperature) {
        String units = getPreferences(context).getString(KEY_WEATHER_UNITS, context.getString(R.string.pref_units_metric));
        if (units.equals(context.getString(R.string.pref_units_imperial))) {
            temperature = temperature * 1.8 + 32;
        }
        return context.getString(R.string.format_temperature, temperature);
    }

    /**
     * Whether both URIs name the same resource: they are compared as URIs, so the case of the
     * scheme and host and "." or ".." path segments make no difference. A missing URI is never
     * the previous one.
     */
    public static boolean isPreviousUri(String previousUri, String currentUri) {
        if (previousUri == null || currentUri == null) {
            return false;
        }
        try {
            return new URI(previousUri).normalize().equals(new URI(currentUri).normalize());
        } catch (URISyntaxException e) {
            return previousUri.equals(currentUri);
        }
    }

    /**
     * @return the current time in epoch seconds, truncated to the minute
     */
    public static int getMinFromTs() {
        return (int) (System.currentTimeMillis() / 60000L * 60L);
    }

    /**
     * What a cast device needs to play the recording: its stream, its name, channel and picture.
     * Needs the recording's video.
     */
    public static MediaInfo getDvrItemMediaInfo(Dvr dvr) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, dvr.getEvent().getName());
        metadata.putString(MediaMetadata.KEY_SUBTITLE, dvr.getChannel().getName());
        metadata.addImage(new WebImage(Uri.parse(dvr.getVideo().getImageUrl())));
        return new MediaInfo.Builder(dvr.getVideo().getUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("application/x-mpegurl")
                .setMetadata(metadata)
                .build();
    }

    public static void initVideoCastManager(Context context, String receiverApplicationId) {
        VideoCastManager.initialize(context, new CastConfiguration.Builder(receiverApplicationId).build());
    }

    /**
     * What a cast device needs to play the channel live: its stream, its name and, in the custom
     * data, its id.
     *
     * @return the media info, or null when the channel's stream is not known
     */
    public static MediaInfo getChannelMediaInfo(Channel channel) {
        if (channel.getUrl() == null) {
            return null;
        }
        MediaMetadata metadata = new MediaMetadata(channel.isRadio() ? MediaMetadata.MEDIA_TYPE_MUSIC_TRACK : MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, channel.getName());
        JSONObject customData = new JSONObject();
        try {
            customData.put("channel_id", channel.getId());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new MediaInfo.Builder(channel.getUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(channel.isRadio() ? "audio/mpeg" : "application/x-mpegurl")
                .setMetadata(metadata)
                .setCustomData(customData)
                .build();
    }

    /**
     * Hands a TV Everywhere channel to the app that plays its URL, with its programme id.
     */
    public static void launchTvEverywhereChannel(Context context, Channel channel) {
        launch(context, new Intent(Intent.ACTION_VIEW, Uri.parse(channel.getTveUrl()))
                .putExtra("program_id", channel.getTveProgramId()));
    }

    /**
     * Hands a Sling channel to the Sling app, by the channel's name.
     */
    public static void launchSlingChannel(Context context, Channel channel) {
        launch(context, new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.sling_channel_url, Uri.encode(channel.getName())))));
    }

    private static void launch(Context context, Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.channel_app_not_installed, Toast.LENGTH_LONG).show();
        }
    }
}
