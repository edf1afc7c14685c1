// Stand-in for the snowdream updater's UpdateInfo, written for this app: the update offered by
// the update-check answer (see UpdateManager for its JSON fields).
package com.github.snowdream.android.app;

import java.net.URL;

public class UpdateInfo {

    final String packageName;
    final int versionCode;
    final URL apkUrl;
    final String updateTips;

    UpdateInfo(String packageName, int versionCode, URL apkUrl, String updateTips) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.apkUrl = apkUrl;
        this.updateTips = updateTips;
    }
}
