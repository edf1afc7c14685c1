// Stand-in for ExoPlayer 2.7's DataSpec, written for this app: the URI of a load.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
