// Stand-in for ExoPlayer 2.7's ExoPlayer interface, written for this app: a Player that plays a
// MediaSource.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {
    /** Same as prepare(mediaSource, true, true). */
    void prepare(MediaSource mediaSource);

    void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);
}
