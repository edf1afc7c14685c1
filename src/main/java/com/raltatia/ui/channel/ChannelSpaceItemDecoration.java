package com.raltatia.ui.channel;

import com.raltatia.ui.video.SpaceItemDecoration;

/**
 * The channel grid's spacing, the same as the video library grid's.
 */
class ChannelSpaceItemDecoration extends SpaceItemDecoration {

    ChannelSpaceItemDecoration(int space) {
        super(space);
    }
}
