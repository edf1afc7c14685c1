/*
 * Passes each Player.EventListener callback on to a delegate that can be swapped or cleared at any
 * time; while the delegate is null, events are dropped. This lets a player hold one registered
 * listener while the receiver changes through setEventListener.
 */
package com.raltatia.ui.channel;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

class ExoPlayerEventListenerProxy implements Player.EventListener {
    /**
     * Null means no receiver: every callback below checks it and does nothing when it is absent.
     */
    @Nullable
    private Player.EventListener eventListener;

    ExoPlayerEventListenerProxy(@Nullable Player.EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Every override follows the same pattern: forward the arguments unchanged when a delegate is
     * set, otherwise ignore the event.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        if (eventListener != null) {
            eventListener.onTimelineChanged(timeline, manifest, reason);
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        if (eventListener != null) {
            eventListener.onTracksChanged(trackGroups, trackSelections);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        if (eventListener != null) {
            eventListener.onLoadingChanged(isLoading);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (eventListener != null) {
            eventListener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        if (eventListener != null) {
            eventListener.onRepeatModeChanged(repeatMode);
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        if (eventListener != null) {
            eventListener.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (eventListener != null) {
            eventListener.onPlayerError(error);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        if (eventListener != null) {
            eventListener.onPositionDiscontinuity(reason);
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        if (eventListener != null) {
            eventListener.onPlaybackParametersChanged(playbackParameters);
        }
    }

    @Override
    public void onSeekProcessed() {
        if (eventListener != null) {
            eventListener.onSeekProcessed();
        }
    }

    @Nullable
    public Player.EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Takes effect from the next forwarded callback; passing null stops forwarding without
     * unregistering the proxy from the player.
     */
    public void setEventListener(@Nullable Player.EventListener eventListener) {
        this.eventListener = eventListener;
    }
}
