// Stand-in for ExoPlayer 2.7's C, written for this app: the one constant it compares against.
package com.google.android.exoplayer2;

public final class C {
    /** A time that is not set, e.g. the media times of a manifest load. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
}
