// Stand-in for the snowdream updater's UpdateManager, written for this app: checks the update URL
// and downloads an offered apk.
//
// The check URL answers a GET with a JSON object:
//   {
//     "packageName": "com.raltatia.ui",       package of the offered apk
//     "versionCode": 12,                      its versionCode
//     "apkUrl": "/updates/app.apk",           where to download it (absolute, or relative to the check URL)
//     "updateTips": "What is new ..."         text shown in the update dialog (optional)
//   }
// An update is offered when versionCode is greater than the app's versionCode and, with
// checkPackageName(true), packageName equals the app's package name. A failed check (network
// error, HTTP error, malformed answer) shows neither the update nor the no-update UI.
package com.github.snowdream.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * check and download each run their network work on a new thread and post every listener callback
 * to the main looper. The check must come first, because it attaches the listener that
 * informUpdate later uses to start the download. The last-check time is stored before the fetch,
 * so a failed check still waits out the whole period. Download progress stays at 99 or below until
 * the stream ends, and only then is 100 reported. A failed download is only logged.
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    private static final String PREFS = "update_manager";
    private static final String PREF_LAST_CHECK = "last_check";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public void check(Context context, final UpdateOptions options, final AbstractUpdateListener listener) {
        listener.attach(context, this);
        if (options.updatePeriod.days > 0) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            if (now - prefs.getLong(PREF_LAST_CHECK, 0) < options.updatePeriod.days * DAY_MILLIS) {
                return;
            }
            prefs.edit().putLong(PREF_LAST_CHECK, now).apply();
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final UpdateInfo info;
                final boolean newer;
                try {
                    info = fetch(options.checkUrl);
                    newer = isNewer(info, options.checkPackageName);
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "Update check failed", e);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish();
                        }
                    });
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newer) {
                            listener.onShowUpdateUI(info);
                        } else {
                            listener.onShowNoUpdateUI();
                        }
                        listener.onFinish();
                    }
                });
            }
        }).start();
    }

    void download(final UpdateInfo info, final AbstractUpdateListener listener) {
        final DownloadTask task = new DownloadTask(info.apkUrl, new File(mContext.getCacheDir(), "update.apk"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = open(task.url);
                    int length = connection.getContentLength();
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(task.file)) {
                        reportProgress(info, task, listener, 0);
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int reported = 0;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            int percent = length > 0 ? (int) Math.min(99, done * 100 / length) : 0;
                            if (percent > reported) {
                                reported = percent;
                                reportProgress(info, task, listener, percent);
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                    reportProgress(info, task, listener, 100);
                } catch (IOException e) {
                    Log.w(TAG, "Update download failed", e);
                }
            }
        }).start();
    }

    private void reportProgress(final UpdateInfo info, final DownloadTask task, final AbstractUpdateListener listener, final int percent) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onShowUpdateProgressUI(info, task, percent);
            }
        });
    }

    private UpdateInfo fetch(String checkUrl) throws IOException, JSONException {
        URL url = new URL(checkUrl);
        HttpURLConnection connection = open(url);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        JSONObject json = new JSONObject(body.toString("UTF-8"));
        return new UpdateInfo(json.optString("packageName", null), json.getInt("versionCode"),
                new URL(url, json.getString("apkUrl")), json.optString("updateTips", ""));
    }

    private boolean isNewer(UpdateInfo info, boolean checkPackageName) throws IOException {
        PackageInfo packageInfo;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
        if (checkPackageName && !packageInfo.packageName.equals(info.packageName)) {
            return false;
        }
        return info.versionCode > packageInfo.versionCode;
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        return connection;
    }
}
