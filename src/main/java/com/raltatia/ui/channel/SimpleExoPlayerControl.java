/*
 * Player operations that ChannelListFragment requires its host activity to provide; the fragment
 * casts the host in onAttach and uses getSimpleExoPlayer to stop playback on resume.
 */
package com.raltatia.ui.channel;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;

interface SimpleExoPlayerControl {
    SimpleExoPlayer getSimpleExoPlayer();
    void setExoPlayerEventListener(Player.EventListener exoPlayerEventListener);
    void setAdaptiveMediaSourceEventListener(AdaptiveMediaSourceEventListener adaptiveMediaSourceEventListener);
    void setExtractorMediaSourceEventListener(ExtractorMediaSource.EventListener extractorMediaSourceEventListener);
    /**
     * Clears the listeners set through the setter methods above.
     */
    void cancelMediaSourceEventListeners();
    void playRadioStream(String streamUrl);
    void playLiveStream(String streamUrl, boolean isOttOrSb);
    String getPreviousPlaybackUrl();
}
