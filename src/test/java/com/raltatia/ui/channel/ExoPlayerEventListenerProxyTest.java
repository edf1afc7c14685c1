/*
 * Checks that ExoPlayerEventListenerProxy passes each Player.EventListener callback to the
 * delegate it currently holds, with its arguments, and passes nothing while that delegate is null.
 * A Recorder delegate turns every call into a short string in arrival order, so one string
 * comparison checks which callbacks arrived, their order and the values they carried. sendAll
 * drives one call of each of the ten callbacks through any listener in a fixed order.
 */
package com.raltatia.ui.channel;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExoPlayerEventListenerProxyTest {

    /** Records the name of each callback it receives. */
    private static class Recorder implements Player.EventListener {
        /**
         * Kept in arrival order; tests compare its List toString form, which reads as "[a, b]".
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onTimelineChanged(Timeline timeline, Object manifest, int reason) { calls.add("timeline " + reason); }
        @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { calls.add("tracks"); }
        @Override public void onLoadingChanged(boolean isLoading) { calls.add("loading " + isLoading); }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { calls.add("state " + playWhenReady + " " + playbackState); }
        @Override public void onRepeatModeChanged(int repeatMode) { calls.add("repeat " + repeatMode); }
        @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { calls.add("shuffle " + shuffleModeEnabled); }
        /**
         * error.type is the exception's int type, so a source error built by createForSource
         * records as "error 0".
         */
        @Override public void onPlayerError(ExoPlaybackException error) { calls.add("error " + error.type); }
        @Override public void onPositionDiscontinuity(int reason) { calls.add("discontinuity " + reason); }
        @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { calls.add("parameters"); }
        @Override public void onSeekProcessed() { calls.add("seek"); }
    }

    private static void sendAll(Player.EventListener listener) {
        // Null timeline, tracks and parameters are harmless here because Recorder never reads
        // them; only the ints and booleans are recorded.
        listener.onTimelineChanged(null, null, 1);
        listener.onTracksChanged(null, null);
        listener.onLoadingChanged(true);
        // Player.STATE_READY has the value 3, which is why the expected string reads "state true
        // 3".
        listener.onPlayerStateChanged(true, Player.STATE_READY);
        listener.onRepeatModeChanged(2);
        listener.onShuffleModeEnabledChanged(true);
        listener.onPlayerError(ExoPlaybackException.createForSource(new IOException("gone")));
        listener.onPositionDiscontinuity(3);
        listener.onPlaybackParametersChanged(null);
        listener.onSeekProcessed();
    }

    @Test
    public void forwardsEveryCallbackToTheDelegateWithItsArguments() {
        Recorder recorder = new Recorder();
        sendAll(new ExoPlayerEventListenerProxy(recorder));

        // The expected order mirrors sendAll exactly, so a proxy that reordered, dropped or
        // repeated a callback fails here.
        assertEquals("[timeline 1, tracks, loading true, state true 3, repeat 2, shuffle true, error 0,"
                + " discontinuity 3, parameters, seek]", recorder.calls.toString());
    }

    @Test
    public void dropsEventsWhileTheDelegateIsClearedAndForwardsToItsReplacement() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        ExoPlayerEventListenerProxy proxy = new ExoPlayerEventListenerProxy(first);

        // Clearing the delegate before any event means all ten calls of sendAll meet a null
        // delegate; the test passes only if none of them throws and first stays empty.
        proxy.setEventListener(null);
        sendAll(proxy);
        proxy.setEventListener(second);
        // A single call right after the swap shows the new delegate is used at once, with nothing
        // held over from the cleared period.
        proxy.onSeekProcessed();

        assertTrue(first.calls.isEmpty());
        assertEquals("[seek]", second.calls.toString());
    }
}
