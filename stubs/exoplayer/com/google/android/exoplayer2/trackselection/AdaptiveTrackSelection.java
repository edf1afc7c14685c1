// Stand-in for ExoPlayer 2.7's AdaptiveTrackSelection, written for this app: only its Factory,
// which the app builds from a bandwidth meter. The stand-in player reads no tracks to adapt.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {
    public static final class Factory implements TrackSelection.Factory {
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
