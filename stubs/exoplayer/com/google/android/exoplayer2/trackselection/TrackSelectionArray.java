// Stand-in for ExoPlayer 2.7's TrackSelectionArray, written for this app: a callback parameter type only.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
