// Stand-in for ExoPlayer 2.7's TrackGroupArray, written for this app: a callback parameter type only.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
