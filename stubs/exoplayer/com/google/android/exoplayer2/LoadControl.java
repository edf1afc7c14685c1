// Stand-in for ExoPlayer 2.7's LoadControl, written for this app: a parameter type only.
package com.google.android.exoplayer2;

public interface LoadControl {
}
