/*
 * Passes the extractor media source's load errors on to a delegate that can be replaced or
 * cleared, and drops them while no delegate is set.
 */
package com.raltatia.ui.channel;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;

class RadioExtractorMediaSourceEventListenerProxy implements ExtractorMediaSource.EventListener {
    @Nullable
    private ExtractorMediaSource.EventListener eventListener;

    RadioExtractorMediaSourceEventListenerProxy(@Nullable ExtractorMediaSource.EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * An IOException from loading reaches the delegate only if one is set at that moment;
     * otherwise it is ignored.
     */
    @Override
    public void onLoadError(IOException error) {
        if (eventListener != null) {
            eventListener.onLoadError(error);
        }
    }

    @Nullable
    ExtractorMediaSource.EventListener getEventListener() {
        return eventListener;
    }

    void setEventListener(@Nullable ExtractorMediaSource.EventListener eventListener) {
        this.eventListener = eventListener;
    }
}
