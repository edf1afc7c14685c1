package com.raltatia.ui.listener;

import com.raltatia.ui.model.Channel;

/**
 * Called once the channel's current event was looked up, found or not.
 */
public interface OnCurrentEventListener {
    void onCurrentEvent(Channel channel);
}
