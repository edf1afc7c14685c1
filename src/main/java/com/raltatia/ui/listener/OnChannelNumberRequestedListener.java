package com.raltatia.ui.listener;

/**
 * Called with a channel number that the channel changer built from remote digits.
 */
public interface OnChannelNumberRequestedListener {
    void onChannelNumberRequested(int channelNum);
}
