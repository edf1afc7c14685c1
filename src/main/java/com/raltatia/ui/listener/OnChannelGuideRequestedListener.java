/*
 * Callback with no arguments, fired when the channel guide is requested.
 */
package com.raltatia.ui.listener;

public interface OnChannelGuideRequestedListener {
    void onChannelGuideRequested();
}
