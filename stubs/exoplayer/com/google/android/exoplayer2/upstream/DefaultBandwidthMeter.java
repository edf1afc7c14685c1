// Stand-in for ExoPlayer 2.7's DefaultBandwidthMeter, written for this app: measures each
// transfer it hears of, keeps the last bitrate as the estimate and reports the sample to the
// listener on the given Handler.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
    private final Handler eventHandler;
    private final EventListener eventListener;
    private long bitrateEstimate = NO_ESTIMATE;
    private long transferStartNs;
    private long transferBytes;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
        transferStartNs = System.nanoTime();
        transferBytes = 0;
    }

    @Override
    public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
        transferBytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd(Object source) {
        long elapsedNs = System.nanoTime() - transferStartNs;
        if (transferBytes == 0 || elapsedNs <= 0) {
            return;
        }
        // The estimate is only this one sample's rate, unlike ExoPlayer, whose meter takes a
        // weighted median over a sliding window of samples. For example, 4096 bytes in 0.5 s gives
        // 65536 bits/s here.
        bitrateEstimate = transferBytes * 8 * 1000000000L / elapsedNs;
        final int elapsedMs = (int) (elapsedNs / 1000000);
        final long bytes = transferBytes;
        final long bitrate = bitrateEstimate;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
                }
            });
        }
    }
}
