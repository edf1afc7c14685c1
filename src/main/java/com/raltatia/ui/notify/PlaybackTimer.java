package com.raltatia.ui.notify;

import android.content.Context;
import android.os.SystemClock;

/**
 * Records how long channels play: start() when real playback runs, stop() when it ends. Each
 * stop reports the seconds played since the start through the device notifier.
 */
public class PlaybackTimer {

    private static PlaybackTimer mInstance;

    private final DeviceNotifier mDeviceNotifier;
    /**
     * SystemClock.elapsedRealtime() at start(), or -1 while stopped.
     */
    private long mStartedAt = -1;

    private PlaybackTimer(Context context) {
        mDeviceNotifier = new DeviceNotifier(context);
    }

    public static synchronized PlaybackTimer getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PlaybackTimer(context);
        }
        return mInstance;
    }

    public DeviceNotifier getDeviceNotifier() {
        return mDeviceNotifier;
    }

    /**
     * Does nothing while already running.
     */
    public void start() {
        if (mStartedAt < 0) {
            mStartedAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Does nothing while stopped.
     */
    public void stop() {
        if (mStartedAt >= 0) {
            long playbackTime = (SystemClock.elapsedRealtime() - mStartedAt) / 1000L;
            mStartedAt = -1;
            mDeviceNotifier.sendNotification(playbackTime, null);
        }
    }
}
