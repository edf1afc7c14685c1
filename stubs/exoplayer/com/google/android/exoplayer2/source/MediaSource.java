// Stand-in for ExoPlayer 2.7's MediaSource, written for this app. The app only holds sources in
// variables; the members below are this stand-in's own link between SimpleExoPlayer and its
// sources: what to load, how, where to report, and the report itself.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public interface MediaSource {
    Uri getUri();

    DataSource.Factory getDataSourceFactory();

    /** The Handler the source's listener is called on, or null. */
    Handler getEventHandler();

    /** Called by the player on the event handler's thread. */
    void reportLoadCompleted(DataSpec dataSpec, long loadDurationMs, long bytesLoaded);

    /** Called by the player on the event handler's thread. */
    void reportLoadError(DataSpec dataSpec, long loadDurationMs, IOException error);
}
