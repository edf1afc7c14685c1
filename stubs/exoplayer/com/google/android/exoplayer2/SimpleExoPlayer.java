// Stand-in for ExoPlayer 2.7's SimpleExoPlayer, written for this app. It keeps the player state
// and loads the start of the media source's URI on a background thread: an answer 2xx makes it
// READY, a failure reaches the listeners as a TYPE_SOURCE error. It decodes and draws nothing.
// Calls made on the main thread notify the listeners at once; the outcome of a load is posted to
// the media source's Handler (or to the main looper when the source has none).
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private static final int READ_LENGTH = 4096;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long positionMs;
    private long positionTimeMs = SystemClock.elapsedRealtime();
    // Bumped by prepare, stop and release: a load finishing under an older number is dropped.
    private int loadNumber;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        keepPosition();
        this.playWhenReady = playWhenReady;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        positionTimeMs = SystemClock.elapsedRealtime();
    }

    /** The position advances with the clock while the player is READY and set to play. */
    @Override
    public long getCurrentPosition() {
        if (playbackState == STATE_READY && playWhenReady) {
            return positionMs + SystemClock.elapsedRealtime() - positionTimeMs;
        }
        return positionMs;
    }

    @Override
    public void stop() {
        loadNumber++;
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        loadNumber++;
        listeners.clear();
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /** There are no tracks or timeline to reset, so resetState changes nothing here. */
    @Override
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int number = ++loadNumber;
        if (resetPosition) {
            seekTo(0);
        }
        setPlaybackState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(mediaSource, number);
            }
        }, "SimpleExoPlayer load").start();
    }

    // Runs on the load thread.
    private void load(final MediaSource mediaSource, final int number) {
        final DataSpec dataSpec = new DataSpec(mediaSource.getUri());
        DataSource dataSource = mediaSource.getDataSourceFactory().createDataSource();
        long startNs = System.nanoTime();
        long bytesLoaded = 0;
        IOException error = null;
        try {
            dataSource.open(dataSpec);
            bytesLoaded = Math.max(0, dataSource.read(new byte[READ_LENGTH], 0, READ_LENGTH));
        } catch (IOException e) {
            error = e;
        } finally {
            dataSource.close();
        }
        final long loadDurationMs = (System.nanoTime() - startNs) / 1000000;
        final long bytes = bytesLoaded;
        final IOException loadError = error;
        Handler handler = mediaSource.getEventHandler() != null ? mediaSource.getEventHandler() : mainHandler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (number != loadNumber) {
                    return;
                }
                if (loadError == null) {
                    mediaSource.reportLoadCompleted(dataSpec, loadDurationMs, bytes);
                    setPlaybackState(STATE_READY);
                } else {
                    mediaSource.reportLoadError(dataSpec, loadDurationMs, loadError);
                    setPlaybackState(STATE_IDLE);
                    ExoPlaybackException playbackError = ExoPlaybackException.createForSource(loadError);
                    for (Player.EventListener listener : listeners) {
                        listener.onPlayerError(playbackError);
                    }
                }
            }
        });
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        keepPosition();
        playbackState = state;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    // Fixes the current position before a change that starts or stops its advance.
    private void keepPosition() {
        positionMs = getCurrentPosition();
        positionTimeMs = SystemClock.elapsedRealtime();
    }
}
