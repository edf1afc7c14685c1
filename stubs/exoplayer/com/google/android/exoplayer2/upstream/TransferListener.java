// Stand-in for ExoPlayer 2.7's TransferListener, written for this app: hears of the transfers of
// a data source (the bandwidth meter listens this way).
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
    void onTransferStart(S source, DataSpec dataSpec);

    void onBytesTransferred(S source, int bytesTransferred);

    void onTransferEnd(S source);
}
