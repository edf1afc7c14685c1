// Stand-in for the Cast Companion Library's VideoCastManager, written for this app: a single cast
// device, on the network from initialize on, so a route is available and each consumer added
// hears so. Clicking a button given to addMediaRouterButton connects to it (and clicking again
// disconnects); the buttons show as activated while connected. While connected, startVideoCastControllerActivity has the device fetch the media's
// content URL in the background and reports the result to the consumers on the main thread:
// SUCCESS on a 2xx answer, FAILED otherwise. There is no controller activity.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public class VideoCastManager {

    private static VideoCastManager sInstance;

    private final List<VideoCastConsumer> mConsumers = new ArrayList<>();
    private final Set<MediaRouteButton> mButtons = Collections.newSetFromMap(new WeakHashMap<MediaRouteButton, Boolean>());
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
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
        mButtons.add(button);
        button.setActivated(isConnected());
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
            consumer.onCastAvailabilityChanged(true);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    public boolean isAnyRouteAvailable() {
        return true;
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

    public void startVideoCastControllerActivity(Context context, final MediaInfo mediaInfo, int position, boolean shouldStart) {
        if (!isConnected()) {
            return;
        }
        final String sessionId = mSessionId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean loaded = fetch(mediaInfo.getContentId());
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!sessionId.equals(mSessionId)) {
                            return;
                        }
                        mRemoteMediaInfo = loaded ? mediaInfo : null;
                        for (VideoCastConsumer consumer : new ArrayList<>(mConsumers)) {
                            consumer.onMediaLoadResult(loaded ? CastStatusCodes.SUCCESS : CastStatusCodes.FAILED);
                        }
                    }
                });
            }
        }, "VideoCastManager load").start();
    }

    // Runs on the load thread: whether the content URL answers with 2xx.
    private static boolean fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int code = connection.getResponseCode();
                return code >= 200 && code < 300;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public void disconnect() {
        mSessionId = null;
        mRemoteMediaInfo = null;
        showConnected(false);
    }

    private void connect() {
        mSessionId = UUID.randomUUID().toString();
        showConnected(true);
        for (VideoCastConsumer consumer : new ArrayList<>(mConsumers)) {
            consumer.onApplicationConnected(null, mSessionId, true);
        }
    }

    private void showConnected(boolean connected) {
        for (MediaRouteButton button : mButtons) {
            button.setActivated(connected);
        }
    }

    private void checkConnectivity() throws NoConnectionException {
        if (!isConnected()) {
            throw new NoConnectionException();
        }
    }
}
