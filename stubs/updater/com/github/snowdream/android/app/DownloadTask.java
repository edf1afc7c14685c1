// Stand-in for the snowdream downloader's DownloadTask, written for this app: one download of an
// update's apk into a local file, as reported to AbstractUpdateListener.onShowUpdateProgressUI.
package com.github.snowdream.android.app;

import java.io.File;
import java.net.URL;

public class DownloadTask {

    final URL url;
    final File file;

    DownloadTask(URL url, File file) {
        this.url = url;
        this.file = file;
    }
}
