// Stand-in for the Cast Companion Library's VideoCastConsumer, written for this app: the
// callbacks VideoCastManager reports to and the ones the app overrides.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public interface VideoCastConsumer {

    void onCastAvailabilityChanged(boolean castPresent);

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onMediaLoadResult(int statusCode);
}
