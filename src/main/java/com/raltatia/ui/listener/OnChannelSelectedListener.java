/*
 * Callback for a chosen channel, with an optional back-stack flag.
 */
package com.raltatia.ui.listener;

import com.raltatia.ui.model.Channel;

public interface OnChannelSelectedListener {
    void onChannelSelected(Channel channel);

    void onChannelSelected(Channel channel, boolean addToBackstack);
}
