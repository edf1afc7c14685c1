// Stand-in for the Cast Companion Library's VideoCastManager, written for this app: a single cast
// device that is only reachable through a route button. Clicking a button given to
// addMediaRouterButton connects to it (and clicking again disconnects); until then no route is
// available. While connected, startVideoCastControllerActivity loads the media on the device and
// reports the result to the consumers; there is no controller activity.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VideoCastManager {

    private static VideoCastManager sInstance;

    private final List<VideoCastConsumer> mConsumers = new ArrayList<>();
    private boolean mRouteAvailable;
    private String mSessionId;
    private MediaInfo mRemoteMediaInfo;

    private VideoCastManager() {
    }

    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (sInstance == null) {
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    public static VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("No VideoCastManager instance was found, did you forget to initialize it?");
        }
        return sInstance;
    }

    /** No notification or mini controller shows here, so visible screens are not counted. */
    public void incrementUiCounter() {
    }

    public void decrementUiCounter() {
    }

    public void addMediaRouterButton(MediaRouteButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    disconnect();
                } else {
                    connect();
                }
            }
        });
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        if (consumer != null && !mConsumers.contains(consumer)) {
            mConsumers.add(consumer);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    public boolean isAnyRouteAvailable() {
        return mRouteAvailable;
    }

    public boolean isConnected() {
        return mSessionId != null;
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mRemoteMediaInfo != null;
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mRemoteMediaInfo;
    }

    public void startVideoCastControllerActivity(Context context, MediaInfo mediaInfo, int position, boolean shouldStart) {
        if (!isConnected()) {
            return;
        }
        mRemoteMediaInfo = mediaInfo;
        for (VideoCastConsumer consumer : new ArrayList<>(mConsumers)) {
            consumer.onMediaLoadResult(CastStatusCodes.SUCCESS);
        }
    }

    public void disconnect() {
        mSessionId = null;
        mRemoteMediaInfo = null;
    }

    private void connect() {
        mRouteAvailable = true;
        mSessionId = UUID.randomUUID().toString();
        for (VideoCastConsumer consumer : new ArrayList<>(mConsumers)) {
            consumer.onCastAvailabilityChanged(true);
        }
        for (VideoCastConsumer consumer : new ArrayList<>(mConsumers)) {
            consumer.onApplicationConnected(null, mSessionId, true);
        }
    }

    private void checkConnectivity() throws NoConnectionException {
        if (!isConnected()) {
            throw new NoConnectionException();
        }
    }
}
