// Stand-in for ExoPlayer 2.7's DefaultLoadControl, written for this app. The stand-in player
// buffers nothing, so there is nothing to control.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
}
