// Stand-in for ExoPlayer 2.7's HlsMediaSource, written for this app: an HLS stream given by its
// manifest URI. SimpleExoPlayer loads the start of the manifest; the outcome goes to the
// listener as onLoadCompleted or onLoadError of a manifest load.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class HlsMediaSource extends MediaSource {
    // The event arguments of a manifest load, which has no track.
    private static final int DATA_TYPE_MANIFEST = 4;
    private static final int TRACK_TYPE_UNKNOWN = -1;
    private static final int SELECTION_REASON_UNKNOWN = 0;

    private final AdaptiveMediaSourceEventListener eventListener;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory,
            Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        super(manifestUri, dataSourceFactory, eventHandler);
        this.eventListener = eventListener;
    }

    @Override
    public void reportLoadCompleted(DataSpec dataSpec, long loadDurationMs, long bytesLoaded) {
        if (eventListener != null) {
            eventListener.onLoadCompleted(dataSpec, DATA_TYPE_MANIFEST, TRACK_TYPE_UNKNOWN, null,
                    SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET,
                    SystemClock.elapsedRealtime(), loadDurationMs, bytesLoaded);
        }
    }

    @Override
    public void reportLoadError(DataSpec dataSpec, long loadDurationMs, IOException error) {
        if (eventListener != null) {
            eventListener.onLoadError(dataSpec, DATA_TYPE_MANIFEST, TRACK_TYPE_UNKNOWN, null,
                    SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET,
                    SystemClock.elapsedRealtime(), loadDurationMs, 0, error, false);
        }
    }
}
