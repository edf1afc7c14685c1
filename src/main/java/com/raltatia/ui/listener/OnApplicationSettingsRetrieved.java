package com.raltatia.ui.listener;

import com.raltatia.ui.application.MyApplication;

/**
 * Called once per MyApplication.processSettings call, whatever its outcome.
 */
public interface OnApplicationSettingsRetrieved {
    void onApplicationSettingsRetrieved(MyApplication app);
}
