// Stand-in for ExoPlayer 2.7's PlaybackParameters, written for this app: a callback parameter type only.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
