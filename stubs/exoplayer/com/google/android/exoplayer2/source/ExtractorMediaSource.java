// Stand-in for ExoPlayer 2.7's ExtractorMediaSource, written for this app: a plain stream (the
// radio) at a URI. SimpleExoPlayer loads its start; a load error goes to the EventListener.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorMediaSource extends MediaSource {
    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final EventListener eventListener;

    /** The stand-in extracts nothing, so the extractors factory is not kept. */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
            EventListener eventListener) {
        super(uri, dataSourceFactory, eventHandler);
        this.eventListener = eventListener;
    }

    @Override
    public void reportLoadCompleted(DataSpec dataSpec, long loadDurationMs, long bytesLoaded) {
        // EventListener has no success event.
    }

    @Override
    public void reportLoadError(DataSpec dataSpec, long loadDurationMs, IOException error) {
        if (eventListener != null) {
            eventListener.onLoadError(error);
        }
    }
}
