/*
 * Plays one video. On each onResume the screen shows the buffering bar and asks Api for the video
 * named by the "video_id" extra. A 200 answer sets the title and hands the HLS URL to play, which
 * builds a fresh SimpleExoPlayer, attaches it to the view and starts it. onPause calls cancelAll
 * with the "Api:getVideo" tag and releases the player. A null mSimpleExoPlayer is the state that
 * tells onKeyDown there is nothing to control. A non-200 status, bad JSON, a network error and a
 * player error all go through leave, which shows a toast and finishes.
 */
package com.raltatia.ui.video;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a video ("video_id") from its HLS source, which is asked for on every resume since the
 * player is released on every pause. Media keys control it; the end rewinds it. When the video
 * can't be had or played, a toast tells so and the screen closes.
 */
public class VideoPlaybackActivity extends BaseActivity {

    private static final String TAG = VideoPlaybackActivity.class.getSimpleName();

    /**
     * Shown from each resume until the player first leaves the buffering state.
     */
    private ProgressBar mBuffering;
    private SimpleExoPlayerView mSimpleExoPlayerView;
    /**
     * Null before the answer arrives and again after every pause; onKeyDown and onPause both check
     * for that.
     */
    private SimpleExoPlayer mSimpleExoPlayer;
    private TextView mVideoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);

        mBuffering = (ProgressBar) findViewById(R.id.buffering);
        mSimpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.simple_exoplayer_view);
        mVideoName = (TextView) findViewById(R.id.selected_video_name);

        // The flag belongs to this window, so the display stays awake only while this screen is
        // shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialiseVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here stops a late answer from reaching play and building a new player after
        // this pause.
        Api.getInstance(this).cancelAll("Api:getVideo");
        if (mSimpleExoPlayer != null) {
            // No position is saved before release, so every resume starts the video again from the
            // beginning.
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that arrive before the player exists, or after it is released, fall straight
        // through to the superclass.
        if (mSimpleExoPlayer != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // These five keys are handed to the player view, which applies them to the
                    // attached player.
                    mSimpleExoPlayerView.dispatchMediaKeyEvent(event);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // Stop pauses the player and rewinds it to 0 ms. The player stays prepared
                    // rather than released.
                    mSimpleExoPlayer.setPlayWhenReady(false);
                    mSimpleExoPlayer.seekTo(0);
                    break;
                default:
                    break;
            }
        }
        // Every key, handled above or not, also goes to the superclass, so Back and the other keys
        // keep their default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    private void initialiseVideo() {
        mBuffering.setVisibility(View.VISIBLE);
        // A missing extra sends id 0 to the Api.
        Api.getInstance(this).getVideo(getIntent().getIntExtra("video_id", 0), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing "video", "name", "sources" or "hls" field throws JSONException and
                    // ends in the generic playback error.
                    if (response.getInt("status") == 200) {
                        JSONObject video = response.getJSONObject("video");
                        mVideoName.setText(video.getString("name"));
                        play(video.getJSONObject("sources").getString("hls"));
                    } else {
                        // The server's reason text is shown unchanged in the toast.
                        leave(response.getString("reason"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    leave(getPlaybackError());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                leave(getString(R.string.communication_error_details));
            }
        });
    }

    private void play(String url) {
        // The Handler is tied to the calling thread, the main thread here since Volley delivers
        // answers there. The bandwidth meter and the media source post their events through it.
        Handler mainHandler = new Handler();
        // The same meter feeds the adaptive track selector and both data source factories, so the
        // measured download speed drives which HLS variant is chosen.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, null);
        mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this),
                new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter)), new DefaultLoadControl());
        mSimpleExoPlayerView.setPlayer(mSimpleExoPlayer);

        mSimpleExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The bar is visible only in STATE_BUFFERING and hidden in the idle, ready and
                // ended states.
                mBuffering.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                // At the end the player is paused and rewound, to rest at the start.
                if (playbackState == Player.STATE_ENDED) {
                    mSimpleExoPlayer.setPlayWhenReady(false);
                    mSimpleExoPlayer.seekTo(0);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e(TAG, "playback error", error);
                // A player error closes the screen too; the onPause that follows finish releases
                // the player.
                leave(getPlaybackError());
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onSeekProcessed() {
            }
        });

        // The user agent sent with the HLS HTTP requests is built from the app name.
        String userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter, new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
        // Because playWhenReady is set right after prepare, playback starts as soon as enough of
        // the stream has buffered.
        mSimpleExoPlayer.prepare(new HlsMediaSource(Uri.parse(url), dataSourceFactory, mainHandler, null));
        mSimpleExoPlayer.setPlayWhenReady(true);
    }

    /**
     * The server's text for a video that can't be played, or the built-in one.
     */
    private String getPlaybackError() {
        // Read anew on each failure, falling back to the built-in resource string when the
        // dictionary file has no such key.
        return getSharedPreferences(MyApplication.DICTIONARY_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString("video_playback_error", getString(R.string.video_playback_error));
    }

    private void leave(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // The screen is finished right after the toast; a long toast stays visible after the
        // screen closes.
        finish();
    }
}
