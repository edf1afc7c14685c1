// Stand-in for ExoPlayer 2.7's TrackSelector, written for this app: a parameter type only.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
