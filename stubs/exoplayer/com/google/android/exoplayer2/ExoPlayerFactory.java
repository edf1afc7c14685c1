// Stand-in for ExoPlayer 2.7's ExoPlayerFactory, written for this app. The stand-in player
// renders, selects and buffers nothing, so it needs none of the three parts passed in.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
