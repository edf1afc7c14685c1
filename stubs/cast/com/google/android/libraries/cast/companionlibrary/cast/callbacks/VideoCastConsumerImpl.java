// Stand-in for the Cast Companion Library's VideoCastConsumerImpl, written for this app: a
// VideoCastConsumer whose callbacks do nothing until overridden.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl implements VideoCastConsumer {

    @Override
    public void onCastAvailabilityChanged(boolean castPresent) {
    }

    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectivityRecovered() {
    }

    @Override
    public void onMediaLoadResult(int statusCode) {
    }
}
