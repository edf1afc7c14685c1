// Stand-in for ExoPlayer 2.7's BandwidthMeter, written for this app: a bitrate estimate and the
// listener that hears of each bandwidth sample.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
    long NO_ESTIMATE = -1;

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    /** Bits per second, or NO_ESTIMATE. */
    long getBitrateEstimate();
}
