/*
 * Limits guide refreshes to once an hour. A process-wide singleton records when sync last started
 * ChannelGuideUpdaterService, and shouldSync is true before the first sync or after an hour. sync
 * starts the service unconditionally, so callers check shouldSync first.
 */
package com.raltatia.ui.guide;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ChannelGuideUpdater {

    private static ChannelGuideUpdater mInstance;
    /**
     * One hour in milliseconds: 1 × 60 × 60 × 1000 = 3,600,000.
     */
    private static final int TIMEOUT = 1 * 60 * 60 * 1000;

    /**
     * Kept at -1 until the first sync, which shouldSync treats as due.
     */
    private long mLastSynced = -1;

    public static synchronized ChannelGuideUpdater getInstance() {
        if (mInstance == null) {
            mInstance = new ChannelGuideUpdater();
        }

        return mInstance;
    }

    public boolean shouldSync() {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // adjusting the clock cannot skip or delay a sync.
        long currentTime = SystemClock.elapsedRealtime();

        // For example, a sync at 10,000,000 ms makes this true again from 13,600,000 ms onward.
        return mLastSynced == -1 || mLastSynced <= currentTime - TIMEOUT;
    }

    public void sync(Context context) {
        mLastSynced = SystemClock.elapsedRealtime();

        Intent channelGuideUpdaterServiceIntent = new Intent(context, ChannelGuideUpdaterService.class);
        context.startService(channelGuideUpdaterServiceIntent);
    }
}
