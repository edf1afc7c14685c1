// Stand-in for ExoPlayer 2.7's Format, written for this app: a callback parameter type only.
// This stand-in reads no media, so it never has a format to describe.
package com.google.android.exoplayer2;

public final class Format {
}
