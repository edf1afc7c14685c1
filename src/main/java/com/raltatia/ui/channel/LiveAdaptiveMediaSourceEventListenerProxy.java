/*
 * Each of the six AdaptiveMediaSourceEventListener callbacks checks the current delegate and
 * passes its arguments on unchanged, adding nothing of its own. The delegate starts as the
 * constructor's argument, which may be null, and setEventListener swaps it at any time. A media
 * source given this proxy therefore keeps the same listener object while the code receiving its
 * events changes.
 */
package com.raltatia.ui.channel;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * This forwards the live HLS source's load and format events to a replaceable delegate. Events
 * are dropped while none is set.
 */
class LiveAdaptiveMediaSourceEventListenerProxy implements AdaptiveMediaSourceEventListener {
    /**
     * Read on every callback, so a new delegate receives events from the next callback on.
     */
    @Nullable
    private AdaptiveMediaSourceEventListener eventListener;

    /**
     * Null here means events are dropped until setEventListener gives a delegate.
     */
    LiveAdaptiveMediaSourceEventListenerProxy(@Nullable AdaptiveMediaSourceEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * The four load callbacks share the same leading arguments; completion, cancel and error add
     * the load duration and bytes loaded.
     */
    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
        if (eventListener != null) {
            eventListener.onLoadStarted(dataSpec, dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs);
        }
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        if (eventListener != null) {
            eventListener.onLoadCompleted(dataSpec, dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs, bytesLoaded);
        }
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        if (eventListener != null) {
            eventListener.onLoadCanceled(dataSpec, dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs, bytesLoaded);
        }
    }

    /**
     * The error and the wasCanceled flag go through as given; the proxy neither handles nor
     * rethrows them.
     */
    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
        if (eventListener != null) {
            eventListener.onLoadError(dataSpec, dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs, bytesLoaded, error, wasCanceled);
        }
    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
        if (eventListener != null) {
            eventListener.onUpstreamDiscarded(trackType, mediaStartTimeMs, mediaEndTimeMs);
        }
    }

    /**
     * Format changes are forwarded like loads, behind the same null check.
     */
    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
        if (eventListener != null) {
            eventListener.onDownstreamFormatChanged(trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaTimeMs);
        }
    }

    /**
     * Null stops forwarding, but the proxy itself stays in place.
     */
    void setEventListener(@Nullable AdaptiveMediaSourceEventListener eventListener) {
        this.eventListener = eventListener;
    }
}
