// Stand-in for the snowdream updater's AbstractUpdateListener, written for this app: the app's
// callbacks for an update check run by UpdateManager, and the user's answer to an offered update.
package com.github.snowdream.android.app;

import android.content.Context;

public abstract class AbstractUpdateListener {

    private Context mContext;
    private UpdateManager mManager;

    void attach(Context context, UpdateManager manager) {
        mContext = context;
        mManager = manager;
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    public abstract void onShowUpdateUI(UpdateInfo info);

    public abstract void onShowNoUpdateUI();

    public abstract void onShowUpdateProgressUI(UpdateInfo info, DownloadTask task, int progress);

    public abstract void ExitApp();

    public Context getContext() {
        return mContext;
    }

    public String getUpdateTips(UpdateInfo info) {
        return info.updateTips;
    }

    public final void informUpdate(UpdateInfo info) {
        mManager.download(info, this);
    }

    public final void informSkip(UpdateInfo info) {
    }
}
