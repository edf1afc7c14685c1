/*
 * Plays one recorded DVR item as an HLS stream in ExoPlayer, shows its channel, date, time and
 * recording state, and can hand playback to a cast device. The item comes from a serialized intent
 * extra or is fetched by id. Every path that cannot produce a playable URL ends on the library
 * screen. onResume builds the player, the connectivity receiver and the cast hooks, and onPause
 * releases them, so each resume starts from scratch. mIsNetworkDisconnected is shared by the
 * connectivity receiver and the player error handler. During an outage a playback error keeps the
 * spinner up instead of leaving, and reconnecting rebuilds the player through initialiseVideo.
 */
package com.raltatia.ui.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and the cast-enabled flag are bound once in onCreate. The player, the connectivity
 * receiver and the cast consumer are rebuilt on every onResume and dropped in onPause, so code
 * that uses them must expect null between those calls.
 */
public class DvrPlaybackActivity extends BaseActivity {
    private static final String TAG = DvrPlaybackActivity.class.getSimpleName();

    /**
     * Intent extra holding a serialized Dvr; when it is present the item is used as is and no
     * fetch happens.
     */
    public static final String ARG_DVR_ITEM = "dvr_item";
    /**
     * Intent extra with the numeric Dvr id, read only when ARG_DVR_ITEM is absent; a missing extra
     * reads as 0, which counts as no id.
     */
    public static final String ARG_DVR_ITEM_ID = "dvr_item_id";

    /**
     * Shared provider; an item fetched by id is stored here right after parsing, before playback
     * is set up.
     */
    private final DvrProvider mDvrProvider = DvrProvider.getInstance();
    private CoordinatorLayout mControllerCoordinator;
    private ProgressBar mBuffering;
    private SimpleExoPlayerView mSimpleExoPlayerView;
    /**
     * Null before the first build and after onPause; onKeyDown and onDvrItemAvailable check it
     * before touching it.
     */
    private SimpleExoPlayer mSimpleExoPlayer;
    private TextView mVideoName;
    private TextView mVideoDescription;
    /**
     * Holds the duration text shown by the player view's controls; the player listener copies it
     * into mExoDisplayedDuration on timeline and state changes.
     */
    private TextView mExoDuration;
    private TextView mExoDisplayedDuration;
    /**
     * Inflated once in onCreate with the Dvr details layout; the channel, date, time, delimiter
     * and progress views exist only because of that inflate.
     */
    private ViewStub mVideoDetails;
    private TextView mDvrItemChannel;
    private TextView mDvrItemDate;
    private TextView mDvrItemTimeDuration;
    private TextView mDvrItemDelimiter1;
    private TextView mDvrItemDelimiter2;
    private ProgressBar mDvrItemProgress;
    /**
     * Created in each onResume and set back to null after unregistering in onPause, so the same
     * receiver is never unregistered twice.
     */
    private BroadcastReceiver mConnectivityChangeReceiver;
    /**
     * True from a disconnect with no fallback connection until the next connected broadcast. It
     * also keeps the disconnected snackbar from being shown again during the same outage. The
     * connected snackbar appears only when the flag was set.
     */
    private boolean mIsNetworkDisconnected = false;
    /**
     * Set once in onCreate from the Play Services check; it decides only whether onResume and
     * onPause adjust the cast UI counter.
     */
    private boolean mIsCastEnabled;
    /**
     * Reassigned on each player build; null when Play Services or the cast manager are
     * unavailable.
     */
    private VideoCastManager mCastManager;
    /**
     * Added to mCastManager in onDvrItemAvailable and removed in onPause and before the next
     * build, so a rebuild does not leave the previous consumer attached.
     */
    private VideoCastConsumerImpl mVideoCastConsumer;
    private MediaRouteButton mMediaRouteButton;
    /**
     * The item being played. It is re-read from the intent on each initialiseVideo call, or set by
     * the fetch callback when only an id was passed.
     */
    private Dvr mSelectedDvrItem;
    /**
     * Cast description built from mSelectedDvrItem; passed to the cast controller and compared by
     * content id with what a connected receiver already has loaded.
     */
    private MediaInfo mMediaInfo;

    // Adaptive media source TAG
    private static final String TAG_ADAPTIVE_MEDIA_SOURCE = "AdaptiveMediaSource";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr_playback);

        mControllerCoordinator = (CoordinatorLayout) findViewById(R.id.exo_controller_coordinator);
        mBuffering = (ProgressBar) findViewById(R.id.buffering);
        mSimpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.simple_exoplayer_view);
        mVideoName = (TextView) findViewById(R.id.selected_video_name);
        mVideoDescription = (TextView) findViewById(R.id.selected_video_description);
        mExoDuration = (TextView) findViewById(R.id.exo_duration);
        mExoDisplayedDuration = (TextView) findViewById(R.id.exo_displayed_duration);
        // Initialise view for Selected Dvr Item
        mVideoDetails = (ViewStub) findViewById(R.id.selected_video_details);
        // The layout must be set before inflate; inflating replaces the stub in the hierarchy, so
        // it can happen only once, which is why it sits in onCreate.
        mVideoDetails.setLayoutResource(R.layout.exo_control_dvr_details);
        mVideoDetails.inflate();
        // These ids belong to exo_control_dvr_details, so the lookups succeed only after the
        // inflate above.
        mDvrItemChannel = (TextView) findViewById(R.id.selected_dvr_item_channel);
        mDvrItemDate = (TextView) findViewById(R.id.selected_dvr_item_date);
        mDvrItemTimeDuration = (TextView) findViewById(R.id.selected_dvr_item_time_duration);
        mDvrItemDelimiter1 = (TextView) findViewById(R.id.selected_dvr_item_delimiter1);
        mDvrItemDelimiter2 = (TextView) findViewById(R.id.selected_dvr_item_delimiter2);
        mDvrItemProgress = (ProgressBar) findViewById(R.id.selected_dvr_item_progress);
        // Check for Google Services
        mIsCastEnabled = Utils.checkGooglePlayServices(this);
        //init chromecast button
        mMediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);

        // Keeps the display on while this window is visible, so the screen timeout does not
        // interrupt playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume because onPause releases the player. An item passed only by id is
        // fetched again each time, since the item is re-read from the intent.
        initialiseVideo();

        // Setup connectivity receiver
        mConnectivityChangeReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A non-zero compareTo means a different action; any such broadcast is
                        // logged and ignored.
                        if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) != 0) {
                            Log.e(TAG, "Unknown intent action: " + intent.getAction());
                            return;
                        }

                        ConnectivityManager connectivityManager =
                                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // getActiveNetworkInfo can return null when no network is active; both
                        // branches below test for null before use.
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        // Connecting counts as connected here, so the outage ends as soon as a
                        // network starts coming up.
                        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                            Log.d(TAG, "Got network isConnected()");

                            // Close network disconnected snackbar
                            if (mControllerCoordinator != null && mIsNetworkDisconnected) {
                                Snackbar snackbar =
                                        Snackbar.make(mControllerCoordinator, R.string.network_connected, Snackbar.LENGTH_SHORT);
                                // The rebuild waits for the connected snackbar to be dismissed,
                                // and then initialiseVideo sets up a fresh player for the same
                                // item.
                                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                    @Override
                                    public void onDismissed(Snackbar transientBottomBar, int event) {
                                        super.onDismissed(transientBottomBar, event);
                                        // Try and initialise video (possibly failed before network went out)
                                        initialiseVideo();
                                    }

                                });
                                snackbar.show();
                            }

                            // Cleared in every connected case, so the next full disconnect shows
                            // its snackbar again.
                            mIsNetworkDisconnected = false;

                            return;
                        } else if (networkInfo != null && networkInfo.getState() != NetworkInfo.State.DISCONNECTED) {
                            Log.d(TAG, "Ignoring network info state: " + networkInfo.getState().toString());
                            return;
                        }

                        // Defaults to true when the extra is absent, so a disconnect broadcast
                        // without it counts as a total loss of connectivity.
                        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
                        if (noConnectivity) {
                            Log.d(TAG, "Got network disconnect and there is no other connection available");

                            // The indefinite snackbar stays up until the connected snackbar
                            // replaces it after the network returns.
                            if (mControllerCoordinator != null && !mIsNetworkDisconnected) {
                                Snackbar.make(mControllerCoordinator, R.string.network_disconnected, Snackbar.LENGTH_INDEFINITE)
                                        .show();
                            }

                            // Read by onPlayerError: while this is true, playback errors keep the
                            // spinner showing instead of sending the user to the library.
                            mIsNetworkDisconnected = true;
                        } else {
                            // Another network has taken over, so the outage flag and playback are
                            // left as they are.
                            Log.d(TAG, "Got network disconnect, but we still have connectivity");
                        }
                    }
                };
        // Paired with unregisterReceiver in onPause, so the receiver only reacts while the
        // activity is in the foreground.
        registerReceiver(
                mConnectivityChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The UI counter increment here is matched by a decrement in onPause under the same flag.
        // getInstance throws IllegalStateException when the cast manager was never set up, and
        // that is swallowed so playback works without cast.
        if (mIsCastEnabled) {
            try {
                VideoCastManager castManager = VideoCastManager.getInstance();
                castManager.incrementUiCounter();
            } catch (IllegalStateException ex) {
                // Cast manager is not available
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing frees the decoders and stops network loads. Nulling the field lets onKeyDown
        // and the next build see that no player exists.
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
        }
        // An item still being fetched would build its player while paused; onResume asks again.
        Api.getInstance(this).cancelAll("Api:getDvr");

        if (mConnectivityChangeReceiver != null) {
            unregisterReceiver(mConnectivityChangeReceiver);
            mConnectivityChangeReceiver = null;
        }

        // Balances the increment made in onResume; it uses the same flag, so the counter stays
        // even.
        if (mIsCastEnabled) {
            try {
                VideoCastManager castManager = VideoCastManager.getInstance();
                castManager.decrementUiCounter();
            } catch (IllegalStateException ex) {
                // Cast manager is not available
            }
        }

        // Detaches the consumer, whose callbacks use mSimpleExoPlayer, so no cast callback reaches
        // the player after it was released.
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mVideoCastConsumer);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, event.toString());
        // Only media keys and the centre key are acted on; every key still goes to super
        // afterwards, so the default handling also runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Play, pause, rewind and fast-forward are handed to the player view, whose
                // controller applies them to the attached player.
                mSimpleExoPlayerView.dispatchMediaKeyEvent(event);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // There is no player while the item is still being fetched.
                if (mSimpleExoPlayer != null) {
                    mSimpleExoPlayer.setPlayWhenReady(false);
                    // Stop is carried out as pause plus rewind to position 0; the player stays
                    // prepared, so play resumes from the start.
                    mSimpleExoPlayer.seekTo(0);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Brings up the overlay controls together with the name and Dvr details laid out
                // in them.
                mSimpleExoPlayerView.showController();
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * A serialized Dvr extra is played at once. Otherwise an id extra above 0 starts an
     * asynchronous fetch, and its listener calls onDvrItemAvailable. Anything else, including a
     * failed or rejected fetch, goes to the library screen.
     */
    private void initialiseVideo() {

        // Get DvrItem...
        mSelectedDvrItem = (Dvr) getIntent().getSerializableExtra(ARG_DVR_ITEM);

        // If DvrItem is null, get it by id,
        // otherwise initialise player with available DvrItem
        if (mSelectedDvrItem == null) {

            // Get DvrItem id...
            int dvrId = getIntent().getIntExtra(ARG_DVR_ITEM_ID, 0);

            // If DvrItem is available by id, fetch from api,
            // otherwise redirect to DvrLibrary
            if (dvrId > 0) {
                // Try to get DvrItem from api...
                Api.getInstance(this).getDvr(
                        dvrId,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // The result code is carried as a status field inside the JSON
                                    // body; only 200 is treated as success, and any other value
                                    // redirects.
                                    if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
                                        // Parse DvrItem...
                                        mSelectedDvrItem = ApiHelper.getDvrFromJson(response.getJSONObject("dvr"), true);

                                        // Store DvrItem in provider...
                                        mDvrProvider.setRequest(mSelectedDvrItem);
                                        // Reached only after the item has been parsed and stored
                                        // in the provider, so mSelectedDvrItem is set when the
                                        // player is built.
                                        onDvrItemAvailable();
                                    } else {
                                        // Log error
                                        Log.e(TAG, response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                                        redirectDvrLibrary();
                                    }
                                } catch (JSONException e) {
                                    // Log error
                                    Log.e(TAG, (!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString()));
                                    redirectDvrLibrary();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network and server errors reported by Volley also end on the
                                // library screen; no retry is attempted here.
                                Log.e(TAG, (!TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString()));
                                redirectDvrLibrary();
                            }
                        }
                );

            } else {
                // An id of 0 or below, which includes a missing extra, cannot be fetched.
                redirectDvrLibrary();
            }
        } else {
            onDvrItemAvailable();
        }

    }

    /**
     * Fills the details overlay from mSelectedDvrItem, builds a new ExoPlayer for its HLS URL and
     * attaches the cast hooks. It then either starts local playback or hands playback to the cast
     * controller. When there is no item, video or non-empty URL, it only redirects to the library.
     */
    private void onDvrItemAvailable() {

        // The checks run in order, so each getter is called only on an object already known to be
        // non-null.
        if (mSelectedDvrItem != null
                && mSelectedDvrItem.getVideo() != null
                && mSelectedDvrItem.getVideo().getUrl() != null
                && !mSelectedDvrItem.getVideo().getUrl().isEmpty()) {

            // Update recently player history
            History.getInstance(this).setHistoryDvrLibraryPlayer(mSelectedDvrItem.getEvent().getId());

            // Update Video & Dvr Info
            mVideoName.setText(mSelectedDvrItem.getEvent().getName());
            // A missing or empty description is replaced by a placeholder string, so the field
            // never shows blank.
            String selectedDvrItemDescription = mSelectedDvrItem.getEvent().getDescription();
            if (selectedDvrItemDescription == null || selectedDvrItemDescription.isEmpty()) {
                selectedDvrItemDescription = getString(R.string.no_dvr_item_description);
            }
            mVideoDescription.setText(selectedDvrItemDescription);
            mDvrItemChannel.setText(mSelectedDvrItem.getChannel().getName());
            // Event start is in epoch seconds; multiplying by 1000L gives the milliseconds Date
            // expects and keeps the product in long arithmetic.
            Date from = new Date(mSelectedDvrItem.getEvent().getStart() * 1000L);
            // End is start plus duration, both in seconds. For example, a start of 1,000,000 s and
            // a duration of 3,600 s give an end one hour later.
            Date to = new Date((mSelectedDvrItem.getEvent().getStart() + mSelectedDvrItem.getEvent().getDuration()) * 1000L);
            // Pattern "E L/d" gives a short day name, the month number and the day of month, in
            // the default locale because none is passed.
            mDvrItemDate.setText(new SimpleDateFormat("E L/d").format(from));
            // Date and first delimiter are shown by default; only the RECORDING case hides them
            // again.
            mDvrItemDate.setVisibility(TextView.VISIBLE);
            mDvrItemDelimiter1.setVisibility(TextView.VISIBLE);

            // READY shows the recorded length. FAILED and PENDING show the scheduled time range.
            // RECORDING shows the range plus a progress bar. Any other status leaves the time,
            // delimiter and progress views as they were.
            switch (mSelectedDvrItem.getStatus()) {
                case READY:
                    mDvrItemTimeDuration.setText(mSelectedDvrItem.getVideo().getDurationFormatted());
                    mDvrItemDelimiter2.setVisibility(TextView.GONE);
                    mDvrItemProgress.setVisibility(TextView.GONE);
                    break;
                case FAILED:
                    mDvrItemTimeDuration.setText(new SimpleDateFormat("hh:mm a").format(from) + " - " + new SimpleDateFormat("hh:mm a").format(to));
                    mDvrItemDelimiter2.setVisibility(TextView.GONE);
                    mDvrItemProgress.setVisibility(TextView.GONE);
                    break;
                case RECORDING:
                    // While recording, the date and its delimiter are hidden, leaving the time
                    // range and the progress bar.
                    mDvrItemDelimiter1.setVisibility(TextView.GONE);
                    mDvrItemDate.setVisibility(TextView.GONE);
                    mDvrItemTimeDuration.setText(new SimpleDateFormat("hh:mm a").format(from) + " - " + new SimpleDateFormat("hh:mm a").format(to));
                    mDvrItemDelimiter2.setVisibility(TextView.VISIBLE);
                    // Set progress...
                    Date now = new Date();
                    Date start = new Date(mSelectedDvrItem.getEvent().getStart() * 1000L);
                    Date end = new Date((mSelectedDvrItem.getEvent().getStart() + mSelectedDvrItem.getEvent().getDuration()) * 1000L);
                    // The share of the broadcast already elapsed, as a whole percent in long
                    // integer arithmetic. For example, 15 minutes into a one-hour event gives
                    // 900000 × 100 / 3600000 = 25.
                    mDvrItemProgress.setProgress(
                            (int) Math.floor((now.getTime() - start.getTime()) * 100L / (end.getTime() - start.getTime()))
                    );
                    mDvrItemProgress.setVisibility(TextView.VISIBLE);
                    break;
                case PENDING:
                    mDvrItemTimeDuration.setText(new SimpleDateFormat("hh:mm a").format(from) + " - " + new SimpleDateFormat("hh:mm a").format(to));
                    mDvrItemDelimiter2.setVisibility(TextView.GONE);
                    mDvrItemProgress.setVisibility(TextView.GONE);
                    break;
                default:
                    break;
            }

            // Init media...
            mMediaInfo = Utils.getDvrItemMediaInfo(mSelectedDvrItem);

            // The Handler binds to the calling thread's looper; bandwidth samples and media source
            // events below are posted to it.
            Handler mainHandler = new Handler();
            // One meter feeds both the adaptive track selection and the data source factory below,
            // so download speeds measured while fetching segments drive which HLS variant is
            // chosen.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, new BandwidthMeter.EventListener() {
                @Override
                public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
                    // The message is built only when this tag is enabled at DEBUG, so normal runs
                    // skip the string work.
                    if (Log.isLoggable(MyApplication.TAG_HLS_ADAPTIVE_STREAMING, Log.DEBUG)) {
                        Log.d(MyApplication.TAG_HLS_ADAPTIVE_STREAMING, "onBandwidthSample: elapsedMs = " + elapsedMs + ", bytes = " + bytes + ", bitrate: " + bitrate);
                    }
                }
            });

            // Adaptive selection picks the video variant from the meter's bitrate estimate; the
            // default track selector and load control handle the rest.
            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);

            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            LoadControl loadControl = new DefaultLoadControl();
            // A reconnect runs this again while playing: the earlier player and cast consumer go.
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.release();
            }
            if (mCastManager != null) {
                mCastManager.removeVideoCastConsumer(mVideoCastConsumer);
            }
            // A fresh player for each build; the view is pointed at it immediately, so the
            // on-screen controls drive this instance and not a released one.
            mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector, loadControl);
            mSimpleExoPlayerView.setPlayer(mSimpleExoPlayer);

            mSimpleExoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, @Player.TimelineChangeReason int reason) {
                    Log.i(TAG, "onTimelineChanged");
                    // Copies the duration that the controller view shows into the separate
                    // displayed-duration field.
                    mExoDisplayedDuration.setText(mExoDuration.getText());
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
                    Log.i(TAG, "onTracksChanged");
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    Log.i(TAG, "loading [" + isLoading + "]");
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.i(TAG, "state: " + getStateString(playbackState));
                    mExoDisplayedDuration.setText(mExoDuration.getText());
                    // The spinner is visible only in the buffering state and hidden in every other
                    // state.
                    if (playbackState == Player.STATE_BUFFERING) {
                        // Show loader
                        mBuffering.setVisibility(View.VISIBLE);
                    } else {
                        // Hide loader
                        mBuffering.setVisibility(View.GONE);
                    }

                    // On reaching the end, the player is paused and rewound to 0, so the item can
                    // be replayed from the start.
                    if (playbackState == Player.STATE_ENDED) {
                        mSimpleExoPlayer.setPlayWhenReady(false);
                        mSimpleExoPlayer.seekTo(0);
                    }

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    Log.i(TAG, "onTracksChanged");
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    Log.i(TAG, "onShuffleModeEnabledChanged");
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Each type has its own exception getter, and the log includes the stack
                    // trace. Any other type is not logged, but the handling below still runs.
                    switch (error.type) {
                        case ExoPlaybackException.TYPE_SOURCE:
                            IOException ioe = error.getSourceException();
                            Log.e(TAG, "SOURCE ERROR: " + (ioe.getMessage() != null ? ioe.getMessage() : ioe.toString()), ioe);
                            break;
                        case ExoPlaybackException.TYPE_RENDERER:
                            Exception re = error.getRendererException();
                            Log.e(TAG, "RENDERER ERROR: " + (re.getMessage() != null ? re.getMessage() : re.toString()), re);
                            break;
                        case ExoPlaybackException.TYPE_UNEXPECTED:
                            RuntimeException rte = error.getUnexpectedException();
                            Log.e(TAG, "UNEXPECTED ERROR: " + (rte.getMessage() != null ? rte.getMessage() : rte.toString()), rte);
                            break;
                        default:
                            break;
                    }

                    // During an outage the error is left to the reconnect path: the spinner stays
                    // up, and the receiver rebuilds the player once the connected snackbar is
                    // dismissed. Otherwise the user sees a toast and is sent to the library.
                    if (mIsNetworkDisconnected) {
                        mBuffering.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(DvrPlaybackActivity.this, getString(R.string.video_error_playback_error), Toast.LENGTH_LONG).show();
                        redirectDvrLibrary();
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                    Log.i(TAG, "onPositionDiscontinuity: " + reason);
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    Log.i(TAG, "onPlaybackParametersChanged");
                }

                @Override
                public void onSeekProcessed() {
                    Log.i(TAG, "onSeekProcessed");
                }

            });

            // The user agent carries the app name and is sent on every HTTP request made by the
            // data source.
            String userAgent = Util.getUserAgent(this, getString(R.string.app_name));

            // The default factory serves local and asset URIs itself and hands http and https to
            // the HTTP factory; the meter observes both so its estimate covers all transfers.
            DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter, new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));

            // Media source is of type HLS...
            MediaSource mediaSource = new HlsMediaSource(Uri.parse(mSelectedDvrItem.getVideo().getUrl()),
                    defaultDataSourceFactory, mainHandler, new AdaptiveMediaSourceEventListener() {
                @Override
                public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        // Playlist loads report TIME_UNSET for the media interval, so only the URI
                        // is logged for them; chunk loads also log their time range.
                        if (mediaStartTimeMs != C.TIME_UNSET) {
                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted for interval " + getTimeString(mediaStartTimeMs) + " - " + getTimeString(mediaEndTimeMs) + " ==> " + dataSpec.uri);
                        } else {
                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted ==> " + dataSpec.uri);
                        }
                    }
                }

                @Override
                public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        if (mediaStartTimeMs != C.TIME_UNSET) {
                            // Bytes are shown as a short human-readable size, and both times go
                            // through getTimeString.
                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted for interval " + getTimeString(mediaStartTimeMs) + " - " + getTimeString(mediaEndTimeMs) + ": loaded " + Formatter.formatShortFileSize(DvrPlaybackActivity.this, bytesLoaded) + " in " + getTimeString(loadDurationMs) + " seconds ==> " + dataSpec.uri);
                        } else {
                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted: loaded " + Formatter.formatShortFileSize(DvrPlaybackActivity.this, bytesLoaded) + " in " + getTimeString(loadDurationMs) + " seconds ==> " + dataSpec.uri);
                        }
                    }
                }

                @Override
                public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        if (mediaStartTimeMs != C.TIME_UNSET) {
                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled for interval " + getTimeString(mediaStartTimeMs) + " - " + getTimeString(mediaEndTimeMs) + " ==> " + dataSpec.uri);
                        } else {
                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled ==> " + dataSpec.uri);
                        }
                    }
                }

                @Override
                public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        if (mediaStartTimeMs != C.TIME_UNSET) {
                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError for interval " + getTimeString(mediaStartTimeMs) + " - " + getTimeString(mediaEndTimeMs) + " ==> " + dataSpec.uri);
                        } else {
                            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError ==> " + dataSpec.uri);
                        }
                    }
                }

                @Override
                public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onUpstreamDiscarded");
                    }
                }

                @Override
                public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onDownstreamFormatChanged");
                    }
                }
            });

            // Preparing starts loading the playlist; playback begins only when playWhenReady is
            // set below, or it is handed to the cast controller instead.
            mSimpleExoPlayer.prepare(mediaSource);

            // Chromecast init...
            boolean playLocally = true;

            // Play Services are checked again here instead of using mIsCastEnabled. getInstance
            // throwing IllegalStateException means the cast manager was never set up, and
            // mCastManager stays null.
            if (Utils.checkGooglePlayServices(this)) {
                try {
                    mCastManager = VideoCastManager.getInstance();
                } catch (IllegalStateException ex) {
                    // Cast manager is not available
                    mCastManager = null;
                }
            } else {
                mCastManager = null;
            }
            if (mCastManager != null) {
                // The route button is tied to the cast manager's route discovery, and its
                // visibility is then managed by the consumer below.
                mCastManager.addMediaRouterButton(mMediaRouteButton);

                mVideoCastConsumer = new VideoCastConsumerImpl() {
                    @Override
                    public void onCastAvailabilityChanged(boolean castPresent) {
                        // Availability changes toggle the route button between visible and
                        // invisible, keeping its place in the layout.
                        Log.i(TAG, "onCastAvailabilityChanged => " + castPresent);

                        // Show route button only when cast devices are present
                        mMediaRouteButton.setVisibility(castPresent ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                        Log.i(TAG, "onApplicationConnected: " + sessionId);
                        // Local playback is paused before the handover. The remote controller
                        // starts at the local position, cast to int milliseconds, with autoplay
                        // on.
                        mSimpleExoPlayer.setPlayWhenReady(false);

                        // Use Remote player...
                        mCastManager.startVideoCastControllerActivity(DvrPlaybackActivity.this, mMediaInfo, (int) mSimpleExoPlayer.getCurrentPosition(), true);

                    }


                    @Override
                    public void onConnectionSuspended(int cause) {
                        Toast.makeText(DvrPlaybackActivity.this, getString(R.string.connection_temp_lost), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onConnectivityRecovered() {
                        Toast.makeText(DvrPlaybackActivity.this, getString(R.string.connection_recovered), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onMediaLoadResult(int statusCode) {
                        super.onMediaLoadResult(statusCode);

                        // Any failed media load on the receiver ends the cast session.
                        if (statusCode != CastStatusCodes.SUCCESS) {
                            Log.e(TAG, "onMediaLoadResult: " + statusCode);

                            if (mCastManager != null) {
                                mCastManager.disconnect();
                            }
                        }
                    }

                };

                mCastManager.addVideoCastConsumer(mVideoCastConsumer);

                // Sets the button's visibility from current routes before any availability
                // callback arrives.
                mMediaRouteButton.setVisibility(mCastManager.isAnyRouteAvailable() ? View.VISIBLE : View.INVISIBLE);

                // With a session already connected: no remote media, or no remote media info,
                // starts the cast controller with this item. A different content id does the same.
                // The same content id starts no controller. Each started controller sets
                // playLocally to false, so local playback stays paused.
                if (mCastManager.isConnected()) {
                    try {
                        if (mCastManager.isRemoteMediaLoaded()) {
                            MediaInfo mediaInfo = mCastManager.getRemoteMediaInformation();
                            if (mediaInfo == null) {
                                Log.i(TAG, "starting cast - connected, but getRemoteMediaInformation() returned null");

                                mCastManager.startVideoCastControllerActivity(DvrPlaybackActivity.this, mMediaInfo, (int) mSimpleExoPlayer.getCurrentPosition(), true);

                                playLocally = false;
                            } else {
                                if (mediaInfo.getContentId().compareTo(mMediaInfo.getContentId()) != 0) {
                                    Log.i(TAG, "starting cast - connected, but remote media is different than current media");

                                    mCastManager.startVideoCastControllerActivity(DvrPlaybackActivity.this, mMediaInfo, (int) mSimpleExoPlayer.getCurrentPosition(), true);

                                    playLocally = false;
                                } else {
                                    Log.i(TAG, "not starting cast - current media is already loaded on the remote player");
                                }
                            }
                        } else {
                            Log.i(TAG, "starting cast - connected, but no remote media is loaded");

                            mCastManager.startVideoCastControllerActivity(DvrPlaybackActivity.this, mMediaInfo, (int) mSimpleExoPlayer.getCurrentPosition(), true);

                            playLocally = false;
                        }
                    } catch (TransientNetworkDisconnectionException e) {
                        // Both exceptions leave playLocally true, so playback falls back to this
                        // device.
                        Log.e(TAG, "TransientNetworkDisconnectionException thrown when trying to get remote media information", e);
                    } catch (NoConnectionException e) {
                        Log.e(TAG, "NoConnectionException thrown when trying to get remote media information", e);
                    }

                }
            }

            // Local playback starts only when no cast controller was launched above.
            if (playLocally) {
                mSimpleExoPlayer.setPlayWhenReady(true);
            }

        } else {
            // Without a playable URL nothing is built, and the user is sent to the library.
            redirectDvrLibrary();
        }

    }

    /**
     * NEW_TASK together with CLEAR_TASK empties the current task before starting the library, so
     * this activity goes with it and Back does not return here.
     */
    private void redirectDvrLibrary() {
        Intent intent = new Intent(this, DvrLibraryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Maps player state constants to labels for the log; any value other than the four known
     * states gives "UNKNOWN".
     */
    private String getStateString(int state) {
        String text;
        switch (state) {
            case Player.STATE_BUFFERING:
                text = "BUFFERING";
                break;
            case Player.STATE_ENDED:
                text = "ENDED";
                break;
            case Player.STATE_READY:
                text = "READY";
                break;
            case Player.STATE_IDLE:
                text = "IDLE";
                break;
            default:
                text = "UNKNOWN";
                break;
        }
        return text;
    }

    private static String getTimeString(long timeMs) {
        // C.TIME_UNSET marks an unknown time and prints as "?" instead of a negative or
        // meaningless value.
        if (timeMs == C.TIME_UNSET) {
            return "?";
        }
        // Each unit is peeled off the remaining milliseconds in turn, so 3723045 ms gives 1 h,
        // 2 min, 3 s and 45 ms, which prints as "01:02:03.045".
        long remainingMs = timeMs;
        long hours = TimeUnit.MILLISECONDS.toHours(remainingMs);
        remainingMs -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMs);
        remainingMs -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(remainingMs);
        remainingMs -= TimeUnit.SECONDS.toMillis(seconds);
        long millis = remainingMs;
        // The hour field is dropped when zero: 62045 ms gives 0 h, 1 min, 2 s and 45 ms, and
        // prints as "01:02.045". Locale.US keeps ASCII digits whatever the device locale.
        return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, millis) : String.format(Locale.US, "%02d:%02d.%03d", minutes, seconds, millis);
    }

}
