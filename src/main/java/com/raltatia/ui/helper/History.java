package com.raltatia.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.dvr.DvrPlaybackActivity;
import com.raltatia.ui.video.PopularContentActivity;

/**
 * The last screen the user was on, kept in "HistoryPreferences" so that reopening the app can
 * return to it, and the last channel watched. Leaving a screen with Back (BaseActivity) drops the
 * recorded screen; the channel id stays.
 */
public class History {

    private static final String PREFERENCES_FILE = "HistoryPreferences";
    private static final String KEY_SCREEN = "screen";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_DVR_EVENT_ID = "dvr_event_id";

    private static final int SCREEN_NONE = 0;
    private static final int SCREEN_CHANNEL_LIST = 1;
    private static final int SCREEN_CHANNEL_PLAYER = 2;
    private static final int SCREEN_DVR_LIBRARY_PLAYER = 3;
    private static final int SCREEN_VIDEO_LIBRARY_POPULAR_CONTENT = 4;

    private final Context mContext;

    private History(Context context) {
        mContext = context;
    }

    /**
     * The history lives in the preferences, so every instance reads and writes the same state.
     */
    public static History getInstance(Context context) {
        return new History(context);
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    private void setScreen(int screen) {
        getPreferences().edit().putInt(KEY_SCREEN, screen).apply();
    }

    /**
     * Starts the recorded screen, if any.
     *
     * @return true when a screen was started
     */
    public boolean redirectHistory() {
        SharedPreferences preferences = getPreferences();
        Intent intent = new Intent();
        switch (preferences.getInt(KEY_SCREEN, SCREEN_NONE)) {
            case SCREEN_CHANNEL_LIST:
                intent.setClass(mContext, ChannelActivity.class);
                intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                break;
            case SCREEN_CHANNEL_PLAYER:
                intent.setClass(mContext, ChannelActivity.class);
                intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                intent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, getHistoryChannelId());
                break;
            case SCREEN_DVR_LIBRARY_PLAYER:
                intent.setClass(mContext, DvrPlaybackActivity.class);
                intent.putExtra(DvrPlaybackActivity.ARG_DVR_ITEM_ID, preferences.getInt(KEY_DVR_EVENT_ID, 0));
                break;
            case SCREEN_VIDEO_LIBRARY_POPULAR_CONTENT:
                intent.setClass(mContext, PopularContentActivity.class);
                break;
            default:
                return false;
        }
        mContext.startActivity(intent);
        return true;
    }

    /**
     * Forgets the recorded screen. The last channel id is kept.
     */
    public void clearHistory() {
        setScreen(SCREEN_NONE);
    }

    public void setHistoryChannelId(int channelId) {
        getPreferences().edit().putInt(KEY_CHANNEL_ID, channelId).apply();
    }

    /**
     * @return the last channel watched, or 0 when none
     */
    public int getHistoryChannelId() {
        return getPreferences().getInt(KEY_CHANNEL_ID, 0);
    }

    public void setHistoryChannelList() {
        setScreen(SCREEN_CHANNEL_LIST);
    }

    public void setHistoryChannelPlayer() {
        setScreen(SCREEN_CHANNEL_PLAYER);
    }

    public void setHistoryDvrLibraryPlayer(int dvrEventId) {
        getPreferences().edit().putInt(KEY_SCREEN, SCREEN_DVR_LIBRARY_PLAYER).putInt(KEY_DVR_EVENT_ID, dvrEventId).apply();
    }

    public void setHistoryVideoLibraryPopularContent() {
        setScreen(SCREEN_VIDEO_LIBRARY_POPULAR_CONTENT);
    }
}
