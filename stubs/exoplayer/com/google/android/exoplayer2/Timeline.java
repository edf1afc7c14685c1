// Stand-in for ExoPlayer 2.7's Timeline, written for this app: a callback parameter type only.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
