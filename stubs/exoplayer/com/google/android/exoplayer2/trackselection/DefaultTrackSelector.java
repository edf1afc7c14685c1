// Stand-in for ExoPlayer 2.7's DefaultTrackSelector, written for this app. The stand-in player
// reads no tracks, so there is nothing to select.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
