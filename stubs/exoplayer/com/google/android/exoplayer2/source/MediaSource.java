// Stand-in for ExoPlayer 2.7's MediaSource, written for this app. The app only holds sources in
// variables; the members below are this stand-in's own link between SimpleExoPlayer and its
// sources: what to load, how, where to report, and the report itself.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public abstract class MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
    }

    public Uri getUri() {
        return uri;
    }

    public DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }

    /** The Handler the source's listener is called on, or null. */
    public Handler getEventHandler() {
        return eventHandler;
    }

    /** Called by the player on the event handler's thread. */
    public abstract void reportLoadCompleted(DataSpec dataSpec, long loadDurationMs, long bytesLoaded);

    /** Called by the player on the event handler's thread. */
    public abstract void reportLoadError(DataSpec dataSpec, long loadDurationMs, IOException error);
}
