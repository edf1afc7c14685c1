// Stand-in for ExoPlayer 2.7's DefaultExtractorsFactory, written for this app. The stand-in
// player extracts nothing, so this only fills ExtractorMediaSource's parameter.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
