/*
 * Plays live TV and radio channels on a shared ExoPlayer that the host activity owns and reaches
 * through SimpleExoPlayerControl. Each onResume binds that player to this fragment's view and
 * calls changeChannel. changeChannel may first reload channel details from Api, then checks the
 * current event, PPV ticket, live flag and URL before playChannelStream starts the stream.
 * Runnables posted on separate Handlers drive the required-membership prompt, the free preview
 * cutoff, playback retries and the inactivity prompts, and onPause or a new channel load cancels
 * them. Playback errors trigger two quick retries of the same URL, then slower retries through
 * changeChannel whose delay is kept on the activity. Digits pressed remotely build a channel
 * number in ChannelChanger, which is requested when complete or after three idle seconds.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.ChannelChanger;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.notify.PlaybackTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for channel player screens. The host context must implement
 * SimpleExoPlayerControl, and most paths also read it as a ChannelActivity. Both media source
 * listener interfaces are implemented only to write debug logs about loading events.
 */
public abstract class ChannelPlayerBaseFragment extends Fragment implements AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener {
    /**
     * General log tag. The detailed player and loading events use the separate tag below, so they
     * stay silent unless that tag is made loggable.
     */
    private static final String TAG = ChannelPlayerBaseFragment.class.getSimpleName();
    /**
     * Each verbose callback checks Log.isLoggable on this tag before it builds its message, so no
     * strings are built when the tag is disabled.
     */
    private static final String TAG_ADAPTIVE_MEDIA_SOURCE = "AdaptiveMediaSource";

    /**
     * Set in onAttach only when the host is a ChannelActivity. onViewCreated, playChannelStream
     * and the player error handler dereference it without a check, so those paths need such a
     * host.
     */
    private ChannelActivity mChannelActivity;
    /**
     * Process-wide channel list. getCurrent signals that there is no current channel by throwing
     * IndexOutOfBoundsException (see getCurrentChannel).
     */
    private ChannelProvider mChannelProvider = ChannelProvider.getInstance();
    /**
     * Each Handler binds to the looper of the thread that constructs the fragment. The posted
     * runnables touch views, so the fragment has to be constructed on the main thread. Every
     * handler is paired with its last posted runnable, so removeCallbacks can cancel exactly that
     * pending task.
     */
    private Handler mPreviewStreamHandler = new Handler();
    private Runnable mPreviewStreamRunnable;
    /**
     * Pending task that shows the required membership screen once the channel's membership timeout
     * runs out.
     */
    private Handler mRequiredMembershipHandler = new Handler();
    private Runnable mRequiredMembershipRunnable;
    /**
     * Pending playback retry, either a quick replay of the same URL or a full changeChannel
     * reload. Only one is kept, because each new error removes the previous task before posting.
     */
    private Handler mVideoPlaybackErrorHandler = new Handler();
    private Runnable mVideoPlaybackErrorRunnable;
    /**
     * Pending inactivity timeout that shows the "still watching" style prompt through
     * handlePlayerTimeout.
     */
    private Handler mPlayerTimeoutHandler = new Handler();
    private Runnable mPlayerTimeoutRunnable;
    /**
     * Pending task posted 30 seconds after the timeout prompt appears. If the user has not reacted
     * by then, it pauses the player.
     */
    private Handler mPlayerPausedHandler = new Handler();
    private Runnable mPlayerPausedRunnable;

    /**
     * The base player view.
     */
    protected SimpleExoPlayerView mChannelPlayerSimpleExoPlayerView;

    /**
     * The radio player view.
     */
    protected ImageView mRadioPlayer;

    /**
     * The buffering progress bar.
     */
    private ProgressBar mBuffering;

    /**
     * The playback error.
     */
    private TextView mPlaybackError;

    /**
     * The requested channel number.
     */
    protected TextView mRequestedChannel;

    /**
     * The rapid changer used to build valid channel numbers stepping on digits sent
     * remotely (by a remote control or a keyboard).
     */
    protected ChannelChanger mChannelChanger;

    /**
     * The listener called after the channel changer is done building the channel number.
     */
    protected OnChannelNumberRequestedListener mChannelNumberRequestedListener;

    /**
     * The host activity seen through its player interface. It owns the SimpleExoPlayer, the
     * listener registrations and the previous playback URL that isPreviousUri compares against.
     */
    private SimpleExoPlayerControl mSimpleExoPlayerControl;
    /**
     * Process-wide timer that records watching time. It starts only when non-preview playback is
     * ready and stops in onPause and showErrorScreen.
     */
    private PlaybackTimer mPlaybackTimer;
    /**
     * java.util.Timer runs its task on its own background thread, so the scheduled task hops back
     * to the UI thread before it touches views or changes the channel.
     */
    private Timer mChannelChangerTimer;
    /**
     * Arms the inactivity timeout inside setupPlayerTimeout. It becomes true only after a
     * non-radio, non-preview stream is confirmed playing, and it goes back to false when a new
     * stream is requested and on every player error.
     */
    private boolean mShouldPlayerTimeout = false;
    /**
     * True while the timeout prompt is visible. From then until a reset, a button press or
     * setupPlayerTimeout call only dismisses the prompt.
     */
    private boolean mIsPlayerTimeout = false;
    /**
     * True while the paused prompt is visible and the player has been told to stop playing when
     * ready.
     */
    private boolean mIsPlayerPaused = false;

    /**
     * The container of the player timeout screen.
     */
    private ViewGroup mPlayerTimeoutContainer;

    /**
     * The player timeout screen continue button.
     */
    private Button mPlayerTimeoutOption;

    /**
     * The container of the player paused screen.
     */
    private ViewGroup mPlayerPausedContainer;

    /**
     * The player paused screen continue button.
     */
    private Button mPlayerPausedOption;

    @Override
    public void onAttach(Context context) {
        // The cast is checked first so that a host without SimpleExoPlayerControl fails at attach
        // time with a readable message, instead of failing later on the first player call.
        super.onAttach(context);
        try {
            mSimpleExoPlayerControl = (SimpleExoPlayerControl) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SimpleExoPlayerControl");
        }
        // ChannelActivity is optional here, but later code assumes it is set (see the field
        // comment).
        if (context instanceof ChannelActivity) {
            mChannelActivity = (ChannelActivity) context;
        }
        // The shared PlaybackTimer instance is fetched per attach, using the new context.
        mPlaybackTimer = PlaybackTimer.getInstance(context);
    }

    @Override
    public void onDetach() {
        // Unhooks this fragment from the player's media source events, so loading callbacks no
        // longer reach a fragment that has left its activity.
        super.onDetach();
        mSimpleExoPlayerControl.cancelMediaSourceEventListeners();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Base player
        mChannelPlayerSimpleExoPlayerView = (SimpleExoPlayerView) view.findViewById(R.id.channel_player);
        // Playback is driven only by this class and its host, with no on-screen transport
        // controls.
        mChannelPlayerSimpleExoPlayerView.setUseController(false); // no controller

        // Radio player
        mRadioPlayer = (ImageView) view.findViewById(R.id.radio_channel_player);

        // Buffering
        mBuffering = (ProgressBar) view.findViewById(R.id.buffering);

        // Error
        mPlaybackError = (TextView) view.findViewById(R.id.playback_error);

        // Requested channel
        mRequestedChannel = (TextView) view.findViewById(R.id.requested_channel);

        // Dictionary words
        SharedPreferences settings = mChannelActivity.getSharedPreferences(MyApplication.DICTIONARY_PREFERENCES_FILE, Context.MODE_PRIVATE);

        // Prompt texts come from the dictionary preferences file when it holds the key. Otherwise
        // they fall back to the bundled string resource, so a missing translation still shows the
        // default text.
        mPlayerTimeoutContainer = (ViewGroup) view.findViewById(R.id.player_timeout_container);
        TextView playerTimeoutMessage = (TextView) view.findViewById(R.id.player_timeout_message);
        // SharedPreferences.getString returns the stored value if the key exists, or the resource
        // default if it does not.
        playerTimeoutMessage.setText(settings.getString("player_timeout_message", getString(R.string.player_timeout_message)));
        mPlayerTimeoutOption = (Button) view.findViewById(R.id.player_timeout_option);
        mPlayerTimeoutOption.setText(settings.getString("player_timeout_option", getString(R.string.player_timeout_option)));
        // Pressing continue on the timeout prompt dismisses it and, when a stream is armed,
        // restarts the inactivity countdown. The consumed flag returned by setupPlayerTimeout is
        // not needed here.
        mPlayerTimeoutOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChannelPlayerBaseFragment.this.setupPlayerTimeout();
            }
        });

        // The paused prompt is built the same way: a message and an option button, each with a
        // dictionary override and a resource fallback.
        mPlayerPausedContainer = (ViewGroup) view.findViewById(R.id.player_paused_container);
        TextView playerPausedMessage = (TextView) view.findViewById(R.id.player_paused_message);
        playerPausedMessage.setText(settings.getString("player_paused_message", getString(R.string.player_paused_message)));
        mPlayerPausedOption = (Button) view.findViewById(R.id.player_paused_option);
        mPlayerPausedOption.setText(settings.getString("player_paused_option", getString(R.string.player_paused_option)));
        // While mIsPlayerPaused is true, setupPlayerTimeout calls resetPlayerPaused. That hides
        // this prompt and sets playWhenReady back to true, so the same click handler also resumes
        // playback.
        mPlayerPausedOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChannelPlayerBaseFragment.this.setupPlayerTimeout();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup the channel changer
        mChannelChanger = new ChannelChanger();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the new event listeners
        mSimpleExoPlayerControl.cancelMediaSourceEventListeners();
        mSimpleExoPlayerControl.setExtractorMediaSourceEventListener(this);
        mSimpleExoPlayerControl.setAdaptiveMediaSourceEventListener(this);

        // Setup the player
        SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();
        // The player is shared through the host, so the view is re-bound on every resume in case
        // another fragment used the player in between.
        mChannelPlayerSimpleExoPlayerView.setPlayer(simpleExoPlayer);

        // Every resume re-enters the full channel flow. If the same URL is already playing with no
        // errors, it only restarts timers and does not reload the stream.
        changeChannel();
    }

    @Override
    public void onPause() {
        super.onPause();
        // In-flight channel and event requests are cancelled by their Volley tags, so their
        // listeners do not run while the screen is paused.
        Api api = Api.getInstance(getActivity().getApplicationContext());
        api.getRequestQueue().cancelAll("Api:getChannel");
        api.getRequestQueue().cancelAll("Api:getRadioChannel");
        api.getRequestQueue().cancelAll("Api:getCurrentEvent");

        // Media source events stop reaching this fragment until onResume registers it again.
        mSimpleExoPlayerControl.cancelMediaSourceEventListeners();

        // Watch time is not counted while the screen is paused. Below, every pending handler task
        // is removed, so no prompt, retry or preview cutoff fires in the background. A preview
        // interrupted this way is therefore not marked as expired.
        mPlaybackTimer.stop();
        // No playback errors should be reported after this screen is paused
        if (mPreviewStreamRunnable != null) {
            mPreviewStreamHandler.removeCallbacks(mPreviewStreamRunnable);
        }
        if (mRequiredMembershipRunnable != null) {
            mRequiredMembershipHandler.removeCallbacks(mRequiredMembershipRunnable);
        }
        if (mVideoPlaybackErrorRunnable != null) {
            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
        }
        if (mPlayerTimeoutRunnable != null) {
            mPlayerTimeoutHandler.removeCallbacks(mPlayerTimeoutRunnable);
        }
        if (mPlayerPausedRunnable != null) {
            mPlayerPausedHandler.removeCallbacks(mPlayerPausedRunnable);
        }
    }

    /**
     * Hide the playback error message displayed by this fragment.
     */
    protected void hideErrorLayoutElements() {
        // Only the error text view is hidden. The player views stay as they are until
        // doOnCurrentEvent or playPreviewStream makes them visible again.
        mPlaybackError.setVisibility(View.GONE);
    }

    /**
     * Return the channel to be played by this fragment.
     *
     * @return the channel, or null if there is no current channel
     */
    private Channel getCurrentChannel() {
        // Turns the provider's exception into null, so changeChannel can stop quietly when the
        // list is empty. The later steps call getCurrent directly and rely on this check having
        // passed.
        Channel channel = null;
        try {
            channel = mChannelProvider.getCurrent();
        } catch (IndexOutOfBoundsException e1) {
            // No current channel available
        }
        return channel;
    }

    /**
     * Change the current channel.
     */
    public void changeChannel() {
        // Used by onResume and by the slow retry path. The null callback is skipped by each cb !=
        // null check further on.
        changeChannel(null);
    }

    /**
     * Change the current channel.
     *
     * @param cb a callback implemented by the host activity
     */
    public void changeChannel(final ChannelActivity.OnLoadCompleteListener cb) {
        // Nothing to do while this fragment is not attached to an activity
        if (getActivity() == null) {
            return;
        }

        // Any old error message is cleared before the new channel's outcome is known. A failure in
        // the steps below shows a fresh message.
        hideErrorLayoutElements();

        // In case a previous screen asks for membership
        if (mRequiredMembershipRunnable != null) {
            // The pending tasks of the previous channel are dropped, so a membership prompt,
            // preview cutoff or retry meant for that channel cannot fire over the new one.
            mRequiredMembershipHandler.removeCallbacks(mRequiredMembershipRunnable);
        }

        // In case a previous channel had a preview HLS stream timeout
        if (mPreviewStreamRunnable != null) {
            mPreviewStreamHandler.removeCallbacks(mPreviewStreamRunnable);
        }

        // In case a previous channel had a video playback error
        if (mVideoPlaybackErrorRunnable != null) {
            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
        }

        // The (previous) current channel
        final Channel channel = getCurrentChannel();
        // With no current channel the method returns without calling cb. Otherwise the details
        // come from the API when the activity counted playback errors or the URL differs from the
        // previous playback URL. Example: same URL with counter 0 skips the request and goes
        // straight to doChannelChange, while counter 1 forces a reload even for the same URL.
        if (channel == null) {
            return;
        } else if (((ChannelActivity) getActivity()).getVideoPlaybackErrorCounter() > 0 ||
                !isPreviousUri(channel.getUrl())) {
            // After video playback errors or for a different URL, reload channel details from the API first
            Api api = Api.getInstance(getActivity().getApplicationContext());

            // Cancelling earlier detail requests by tag means only the latest request's listener
            // runs, so an older response cannot write its URL into the shared Channel object.
            api.getRequestQueue().cancelAll("Api:getChannel");
            api.getRequestQueue().cancelAll("Api:getRadioChannel");

            // Radio details come from a separate endpoint. They carry only live and stream and no
            // premium, membership or CDN fields.
            if (channel.isRadio()) {
                api.getRadioChannel(channel.getId(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response can arrive after the fragment is detached. getResources would
                        // then throw, so the listener returns early and cb is never called.
                        if (getActivity() == null) {
                            // The fragment is no longer attached
                            return;
                        }

                        try {
                            // "status" is read from the JSON body, not from the HTTP layer. If it
                            // is missing, the outer catch shows the generic API error.
                            int status = response.getInt("status");
                            if (status == 200) {
                                JSONObject jsonRadio;

                                String url;

                                // The "radio" object and its "live" flag are required. Either
                                // missing shows the API error screen and stops the flow.
                                try {
                                    jsonRadio = response.getJSONObject("radio");
                                    channel.setLive(jsonRadio.getBoolean("live"));
                                } catch (JSONException e) {
                                    Log.e(TAG, "Failed to load radio channel details from API: "+e.toString());
                                    showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                                    return;
                                }

                                // A missing stream gets its own "unknown sources" message, so it
                                // can be told apart from a malformed response.
                                try {
                                    url = jsonRadio.getString("stream");
                                } catch (JSONException e) {
                                    Log.e(TAG, "Failed to load radio channel details from API: "+e.toString());
                                    showErrorScreen(getResources().getText(R.string.playback_unknown_sources).toString());
                                    return;
                                }
                                // The URL is written onto the shared Channel object, so
                                // doOnCurrentEvent, which re-reads the provider, sees it.
                                channel.setUrl(url);

                                // Radio skips doChannelChange, because radio channels have no
                                // current event lookup.
                                doOnCurrentEvent(cb);
                            } else {
                                Log.e(TAG, "Failed to load radio channel details from API: received HTTP response code "+
                                        String.valueOf(status));
                                // For a non-200 status the radio path always shows the fixed
                                // communication message. Unlike the TV path, it ignores any
                                // "reason" field.
                                showErrorScreen(getResources().getText(R.string.communication_error_details).toString());
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to load radio channel details from API: "+e.toString());
                            showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures show the network message only while attached. cb is not
                        // called on this path either.
                        Log.e(TAG, "Network error: "+error.toString());
                        if (getActivity() != null) {
                            showErrorScreen(getResources().getText(R.string.playback_network_error).toString());
                        }
                    }
                });
            } else {
                // TV channel details may add premium gating, several source types, stretching,
                // membership and CDN peering on top of the live flag.
                api.getChannel(channel.getId(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) {
                            // The fragment is no longer attached
                            return;
                        }

                        try {
                            int status = response.getInt("status");
                            if (status == 200) {
                                JSONObject jsonChannel;

                                String url;

                                try {
                                    // "channel" and its "live" flag are required. Like any other
                                    // JSONException in this block, a missing one leads to the API
                                    // error screen.
                                    jsonChannel = response.getJSONObject("channel");
                                    channel.setLive(jsonChannel.getBoolean("live"));

                                    // A premium channel without a subscription stops here. The URL
                                    // is not updated and normal playback does not start; only the
                                    // optional free preview can play.
                                    boolean premium = jsonChannel.getBoolean("premium");
                                    if (premium) {
                                        boolean hasSubscription = jsonChannel.getBoolean("has_subscription");
                                        if (!hasSubscription) {
                                            Log.e(TAG, "Trying to access a premium channel without a subscription");
                                            String noSubscriptionMessage;
                                            // A server-provided message replaces the bundled
                                            // access denied text when the key exists.
                                            if (jsonChannel.has("no_subscription_message")) {
                                                noSubscriptionMessage = jsonChannel.getString("no_subscription_message");
                                            } else {
                                                noSubscriptionMessage = getResources().getText(
                                                        R.string.premium_channel_access_denied
                                                ).toString();
                                            }
                                            // -1 marks an unknown package count, matching the
                                            // showSubscriptionErrorScreen contract.
                                            int subscriptionAvailablePackages = -1;
                                            if (jsonChannel.has("subscription_available_packages")) {
                                                subscriptionAvailablePackages = jsonChannel.getInt(
                                                        "subscription_available_packages"
                                                );
                                            }
                                            // Only the exact string "yes" enables the preview.
                                            // When free_preview is present, free_preview_timeout
                                            // must be present too, or the JSONException sends the
                                            // flow to the API error screen. Example: "yes" with
                                            // timeout 30 gives a 30 second preview.
                                            if (jsonChannel.has("free_preview")) {
                                                channel.setFreePreview(jsonChannel.getString(
                                                        "free_preview"
                                                ).equals("yes"));
                                                channel.setFreePreviewTimeout(jsonChannel.getInt(
                                                        "free_preview_timeout"
                                                ));
                                            } else {
                                                // The flags are reset explicitly so that values from
                                                // an earlier response on the same Channel object do
                                                // not enable a preview now.
                                                channel.setFreePreview(false);
                                                channel.setFreePreviewTimeout(0);
                                            }
                                            // An empty stream string is the default when the
                                            // server sends no preview stream. playPreviewStream
                                            // only acts if the free preview flag and timeout allow
                                            // it.
                                            String previewHlsStream = "";
                                            if (jsonChannel.has("preview_hls_stream")) {
                                                previewHlsStream = jsonChannel.getString("preview_hls_stream");
                                            }
                                            // Subclasses can override this screen. The base
                                            // version shows the message and then attempts the
                                            // preview.
                                            showSubscriptionErrorScreen(
                                                    noSubscriptionMessage,
                                                    subscriptionAvailablePackages,
                                                    previewHlsStream
                                            );
                                            return;
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "Failed to load channel details from API: "+e.toString());
                                    showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                                    return;
                                }

                                // Multicast is preferred. When the "sources" object or its
                                // multicast key cannot be read, HLS is tried, and only when both
                                // fail is the unknown sources screen shown.
                                try {
                                    url = jsonChannel.getJSONObject("sources").getString("multicast");
                                } catch (JSONException e) {
                                    try {
                                        url = jsonChannel.getJSONObject("sources").getString("hls");
                                    } catch (JSONException e2) {
                                        Log.e(TAG, "Failed to load channel details from API: "+e2.toString());
                                        showErrorScreen(getResources().getText(R.string.playback_unknown_sources).toString());
                                        return;
                                    }
                                }
                                channel.setUrl(url);

                                // Stretching is optional. When the key is absent, the channel
                                // keeps its earlier value. A read failure falls back to "uniform".
                                try {
                                    if (jsonChannel.has("stretching")) {
                                        channel.setStretching(jsonChannel.getString("stretching"));
                                    }
                                } catch (JSONException e) {
                                    // Default stretching
                                    channel.setStretching("uniform");
                                }

                                // Membership prompts apply only to users who are not logged in,
                                // and all four fields are read in order. If any is missing, the
                                // catch sets the flag to false. Example: membership_required "yes"
                                // followed by a missing timeout first sets true, then the catch
                                // clears it.
                                try {
                                    if (!api.isLoggedIn()) {
                                        // Only for non logged users
                                        channel.setRequiredMembership(jsonChannel.getString("membership_required").equals("yes"));
                                        channel.setRequiredMembershipTimeout(jsonChannel.getInt("membership_required_timeout"));
                                        channel.setRequiredMembershipTitle(jsonChannel.getString("membership_required_message"));
                                        channel.setRequiredMembershipInfo(jsonChannel.getString("membership_required_info"));
                                    } else {
                                        // Ensure no required membership for logged users
                                        channel.setRequiredMembership(false);
                                    }
                                } catch (JSONException e) {
                                    // No required membership
                                    channel.setRequiredMembership(false);
                                }

                                // The peering flag sits under "cdn". When there is no cdn object
                                // the earlier value stays, and a malformed one gives false.
                                try {
                                    if (jsonChannel.has("cdn")) {
                                        channel.setPeer5(jsonChannel.getJSONObject("cdn").getBoolean("peering"));
                                    }
                                } catch (JSONException e) {
                                    // Not all channels are peering through Peer5
                                    channel.setPeer5(false);
                                }

                                // TV channels continue through the current event check in
                                // doChannelChange.
                                doChannelChange(cb);
                            } else {
                                // A non-200 response shows the bundled communication message,
                                // unless the body carries a readable "reason", which replaces it
                                // in both the screen and the log.
                                String reason = getResources().getText(
                                        R.string.communication_error_details
                                ).toString();
                                if (response.has("reason")) {
                                    // Overwrite reason if possible
                                    try {
                                        reason = response.getString("reason");
                                    } catch (JSONException e) {
                                        // Keep the default reason
                                    }
                                }
                                showErrorScreen(reason);
                                Log.e(TAG, "Failed to load channel details from API: received HTTP response code "+
                                        String.valueOf(status)+" - "+reason);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to load channel details from API: "+e.toString());
                            showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // As in the radio branch, cb is not called after a network failure.
                        Log.e(TAG, "Network error: "+error.toString());
                        if (getActivity() != null) {
                            showErrorScreen(getResources().getText(R.string.playback_network_error).toString());
                        }
                    }
                });
            }

            // Note that the rest of the callback will be executed by the response listeners above
            return;
        }

        // This direct path reuses the channel details stored from the previous load, because the
        // URL is unchanged and no playback error was counted.
        doChannelChange(cb);
    }

    /**
     * Show subscription error screen allowing for overrides.
     *
     * @param errorMessage subscription error message
     * @param subscriptionAvailablePackages the required full packages for subscription, or -1 if unknown
     * @param previewHlsStream the preview HLS stream
     */
    protected void showSubscriptionErrorScreen(String errorMessage, int subscriptionAvailablePackages, String previewHlsStream) {
        // The order matters: showErrorScreen stops the player and hides the video view. Calling it
        // after the preview starts would stop the preview straight away.
        showErrorScreen(errorMessage);
        playPreviewStream(previewHlsStream);
    }

    /**
     * Makes sure a TV channel has a current event before the gating in doOnCurrentEvent. Radio
     * goes straight through. For TV, a missing or finished event is fetched asynchronously first,
     * and any earlier event request is cancelled so only the latest one continues the flow.
     * getCurrent is called directly, so this runs only after changeChannel has found a channel.
     */
    private void doChannelChange(final ChannelActivity.OnLoadCompleteListener cb) {
        final Channel channel = mChannelProvider.getCurrent();

        // Check for current event
        if (channel.isRadio()) {
            doOnCurrentEvent(cb);
        } else {
            final Event event = channel.getCurrentEvent();
            if (event == null || !event.isCurrent()) {
                Api api = Api.getInstance(getActivity().getApplicationContext());

                // Load the current event asynchronously
                api.getRequestQueue().cancelAll("Api:getCurrentEvent");
                // The listener ignores the channel it receives and re-reads the provider in
                // doOnCurrentEvent.
                api.loadCurrentEvent(channel, new OnCurrentEventListener() {
                    @Override
                    public void onCurrentEvent(Channel channel) {
                        doOnCurrentEvent(cb);
                    }
                });
            } else {
                doOnCurrentEvent(cb);
            }
        }
    }

    /**
     * Applies the gates in a fixed order: PPV ticket, live flag, known URL. Only then does it
     * start the stream. Every path that reaches a decision calls cb once, including the error
     * screens, so the host always learns that loading finished.
     */
    private void doOnCurrentEvent(final ChannelActivity.OnLoadCompleteListener cb) {
        // Nothing to do while this fragment is not attached to an activity
        if (getActivity() == null) {
            return;
        }

        // Get the new channel
        final Channel channel = mChannelProvider.getCurrent();

        // Purchased PPV programs feature
        if (!channel.isRadio()) {
            Event currentEvent = channel.getCurrentEvent();
            // Only an event that is running now, is pay-per-view and has no ticket blocks
            // playback. A PPV event with a ticket plays normally.
            if (currentEvent != null && currentEvent.isCurrent() && currentEvent.isPpv() && !currentEvent.hasTicket()) {
                Log.e(TAG, "Trying to access a PPV event without a valid ticket");
                showErrorScreen(getResources().getText(R.string.ppv_program_ticket_required).toString());
                if (cb != null) {
                    // Execute callback passed from the parent activity
                    cb.onLoaded();
                }
                return;
            }
        }

        // An offline channel shows the offline message even if it has a URL.
        if (!channel.isLive()) {
            showErrorScreen(getResources().getText(R.string.playback_channel_offline).toString());
            if (cb != null) {
                // Execute callback passed from the parent activity
                cb.onLoaded();
            }
        } else {
            final String url = channel.getUrl();
            // A live channel with no URL, for example when nothing was loaded yet, shows the
            // unknown sources message.
            if (url == null) {
                showErrorScreen(getResources().getText(R.string.playback_unknown_sources).toString());
                if (cb != null) {
                    // Execute callback passed from the parent activity
                    cb.onLoaded();
                }
            } else {
                // Execute callback passed from the parent activity before starting the channel playback
                if (cb != null) {
                    // cb runs before the stream starts, so the host's load-complete work comes
                    // first.
                    cb.onLoaded();
                }

                // Play the channel stream
                playChannelStream(channel, url, false);

                // Switch between radio and video views
                if (channel.isRadio()) {
                    // Radio hides the video surface. The video branch shows it and hides the radio
                    // image.
                    mChannelPlayerSimpleExoPlayerView.setVisibility(View.GONE);
                } else {
                    mChannelPlayerSimpleExoPlayerView.setVisibility(View.VISIBLE);
                    mRadioPlayer.setVisibility(View.GONE);
                }

                // In case a previous screen asks for membership
                if (mRequiredMembershipRunnable != null) {
                    // Any earlier membership task is removed before a new one may be posted, so at
                    // most one is pending.
                    mRequiredMembershipHandler.removeCallbacks(mRequiredMembershipRunnable);
                }

                // Show required membership screen
                if (channel.isRequiredMembership() && getActivity() != null) {
                    // The expired list lives on the application object. It outlasts this fragment
                    // and its activity for as long as the process runs.
                    MyApplication myApplication = (MyApplication) getActivity().getApplication();
                    final ArrayList<Integer> expiredRequiredMembershipTimeouts = myApplication.getExpiredRequiredMembershipTimeouts();
                    // A channel whose membership timeout already ran out this session shows the
                    // prompt right away, with no new grace period.
                    if (expiredRequiredMembershipTimeouts.contains(channel.getId())) {
                        // Show required membership screen immediately
                        Log.d(TAG, "Showing required membership prompt, as the timeout expired");
                        showRequiredMembershipScreen(channel.getRequiredMembershipTitle(),
                                channel.getRequiredMembershipInfo());
                    } else {
                        // Show required membership screen when timeout expires
                        mRequiredMembershipRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Showing required membership screen, as the timeout expired");
                                showRequiredMembershipScreen(channel.getRequiredMembershipTitle(),
                                        channel.getRequiredMembershipInfo());

                                // Show the screen immediately when this channel is replayed
                                expiredRequiredMembershipTimeouts.add(Integer.valueOf(channel.getId()));
                            }
                        };
                        // The timeout is stored in seconds and converted here, so 60 becomes 60000
                        // ms. When it fires, the task also records the channel id so the next play
                        // of this channel prompts at once.
                        mRequiredMembershipHandler.postDelayed(mRequiredMembershipRunnable,
                                channel.getRequiredMembershipTimeout() * 1000);
                    }
                }
            }
        }
    }

    /**
     * Show required membership screen some specific fragments should override.
     *
     * @param requiredMembershipTitle the required membership overlay title
     * @param requiredMembershipInfo the required membership overlay info
     */
    protected void showRequiredMembershipScreen(String requiredMembershipTitle, String requiredMembershipInfo) {
        // The default only logs. Fragments that need the membership overlay override this method.
        Log.d(TAG, "Required membership screen should be overridden in child classes");
    }

    /**
     * Play a channel stream.
     * No new playback is started if the URL is the same as the previous one
     * and the player is already playing it.
     *
     * @param channel the {@link Channel} object
     * @param url the requested URL
     * @param isPreviewMode whether the current playback stream is requested in preview mode;<br/>
     *                      e.g. a free preview stream loaded for subscription to full packages;
     */
    protected void playChannelStream(final Channel channel, final String url, final boolean isPreviewMode) {
        // Starts or keeps the stream for the given URL and attaches a fresh player listener. That
        // listener tracks buffering, confirms readiness and runs the retry ladder on errors.
        // Preview mode skips the playback timer, the inactivity timeout and error reports.
        final SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();

        if (isPreviewMode) {
            Log.d(TAG, "Loading preview HLS stream "+url);
        } else {
            Log.d(TAG, "Changing channel to "+url);
        }

        // The inactivity timer is disarmed first, and any visible prompt is cleared. It is armed
        // again only once the stream is confirmed playing.
        mShouldPlayerTimeout = false;
        setupPlayerTimeout();

        // Skip playback when the same URL is already playing
        if (
                isPreviousUri(url) &&
                simpleExoPlayer.getPlayWhenReady() &&
                simpleExoPlayer.getPlaybackState() == Player.STATE_READY
        ) {
            // The same URL playing and ready is left untouched, so switching back to the current
            // channel does not interrupt it.
            Log.d(TAG, "Requested URL is the same with the previous playback URL, nothing to do ...");

            // The same URL is already playing, continue with the playback timer recording
            if (!isPreviewMode) {
                // No new READY transition will arrive in this case, so timing and the inactivity
                // timeout restart here instead of in the listener.
                mPlaybackTimer.start();
            }

            if (!channel.isRadio() && !isPreviewMode) {
                mShouldPlayerTimeout = true;
                setupPlayerTimeout();
            }
        } else {
            // The spinner stays until the listener sees STATE_READY or the preview gives up after
            // its retries.
            mBuffering.setVisibility(View.VISIBLE);

            // Set the player parameters
            if (channel.isRadio()) {
                // Radio and video streams are prepared through separate host methods.
                mSimpleExoPlayerControl.playRadioStream(url);
            } else {
                // The second argument is true only while the activity has counted no playback
                // errors, so the first attempt differs from attempts made after failures.
                mSimpleExoPlayerControl.playLiveStream(url,
                        mChannelActivity.getVideoPlaybackErrorCounter() <= 0);
            }

            // A new listener is installed for each playback. Its closure captures channel, url and
            // isPreviewMode, so retries replay exactly this stream.
            mSimpleExoPlayerControl.setExoPlayerEventListener(new Player.EventListener() {
                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onPlaybackParametersChanged");
                    }
                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onTimelineChanged");
                    }
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onTracksChanged");
                    }
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "loading ["+isLoading+"]");
                    }
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "state: "+getStateString(playbackState));
                    }
                    // Rebuffering in the middle of a stream shows the spinner again. READY hides
                    // it.
                    if (playbackState == Player.STATE_BUFFERING) {
                        mBuffering.setVisibility(View.VISIBLE);
                    }
                    // A successful start resets both the error counter and the retry delay, so the
                    // next failure starts again with the quick retries.
                    if (playbackState == Player.STATE_READY) {
                        // Successful playback received, reset error counter and delay for next attempt
                        mChannelActivity.setVideoPlaybackErrorCounter(0);
                        mChannelActivity.setVideoPlaybackErrorDelay(0);

                        mBuffering.setVisibility(View.GONE);

                        if (!isPreviewMode) {
                            mPlaybackTimer.start();
                        }

                        // READY can be reported many times per stream. The flag arms the
                        // inactivity timeout only on the first one for non-radio, non-preview
                        // playback.
                        if (!channel.isRadio() && !isPreviewMode && !mShouldPlayerTimeout) {
                            // Only set timeout once for each channel
                            mShouldPlayerTimeout = true;
                            setupPlayerTimeout();
                        }
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onRepeatModeChanged");
                    }
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onShuffleModeEnabledChanged");
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // No playback timeout should happen after this occurs,
                    // everything will be handled by the delayed playback retry
                    mShouldPlayerTimeout = false;
                    // An error disarms the inactivity timeout and clears prompts, because the
                    // retry scheduled below will restart the stream.
                    setupPlayerTimeout();

                    String reportMessage;
                    String reportDetails;
                    // A log message and details are built from the cause that belongs to the error
                    // type. Unknown types are handled like TYPE_UNEXPECTED.
                    switch (error.type) {
                        case ExoPlaybackException.TYPE_SOURCE:
                            IOException sourceException = error.getSourceException();
                            reportMessage = "SOURCE ERROR: " + (sourceException.getMessage() != null ? sourceException.getMessage() : sourceException.toString());
                            reportDetails = sourceException.toString();
                            Log.e(TAG, reportMessage, sourceException);
                            break;
                        case ExoPlaybackException.TYPE_RENDERER:
                            Exception rendererException = error.getRendererException();
                            reportMessage = "RENDERER ERROR: " + (rendererException.getMessage() != null ? rendererException.getMessage() : rendererException.toString());
                            reportDetails = rendererException.toString();
                            Log.e(TAG, reportMessage, rendererException);
                            break;
                        case ExoPlaybackException.TYPE_UNEXPECTED:
                        default:
                            RuntimeException runtimeException = error.getUnexpectedException();
                            reportMessage = "UNEXPECTED ERROR: " + (runtimeException.getMessage() != null ? runtimeException.getMessage() : runtimeException.toString());
                            reportDetails = runtimeException.toString();
                            Log.e(TAG, reportMessage, runtimeException);
                            break;
                    }

                    // Increment the error counter
                    mChannelActivity.incrementVideoPlaybackErrorCounter();
                    // The counter is incremented before the checks below, and the spinner stays up
                    // while a retry is pending.
                    mBuffering.setVisibility(View.VISIBLE);

                    // Don't continue with the playback retry mechanism if no network connection is available
                    if (mChannelActivity == null ||
                            !mChannelActivity.isNetworkDisconnected()) {
                        // Quick retries for the first errors
                        if (mChannelActivity.getVideoPlaybackErrorCounter() <= 2) {
                            // While the network is disconnected, no retry is scheduled. Otherwise
                            // the counter after the increment picks the step: the first error
                            // (counter 1) and the second (counter 2) replay the same URL after 5
                            // seconds, and the third and later ones use the slow path below.
                            Log.w(TAG, "playback error counter is "+
                                    mChannelActivity.getVideoPlaybackErrorCounter()+
                                    ", retrying after 5 seconds with the same URL ...");

                            // The previous retry task is removed before a new one is posted, so
                            // overlapping errors never queue two retries.
                            if (mVideoPlaybackErrorRunnable != null) {
                                mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                            }

                            mVideoPlaybackErrorRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The handler already runs on its own looper. runOnUiThread
                                    // executes at once when that is the UI thread.
                                    mChannelActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Try to load the same URL without reloading channel details
                                            if (channel.isRadio()) {
                                                mSimpleExoPlayerControl.playRadioStream(url);
                                            } else {
                                                // The quick retry reuses the URL and passes false,
                                                // because the counter is now above zero.
                                                mSimpleExoPlayerControl.playLiveStream(
                                                        url,
                                                        false
                                                );
                                            }
                                        }
                                    });
                                }
                            };
                            // The fixed 5 second delay applies only to the first two errors.
                            mVideoPlaybackErrorHandler.postDelayed(mVideoPlaybackErrorRunnable, 5000);
                        } else {
                            // Once the quick retries are used up, a preview just stops its
                            // spinner. It is not reloaded and not reported.
                            if (isPreviewMode) {
                                Log.w(TAG, "preview HLS stream playback error");
                                mBuffering.setVisibility(View.GONE);
                            } else {
                                // The toast text follows the same dictionary override with
                                // resource fallback as the prompts.
                                SharedPreferences settings = mChannelActivity.getSharedPreferences(MyApplication.DICTIONARY_PREFERENCES_FILE, Context.MODE_PRIVATE);
                                String toastMessage = settings.getString("channel_playback_error", getString(R.string.channel_playback_error));
                                Toast.makeText(mChannelActivity, toastMessage, Toast.LENGTH_LONG).show();

                                // The first slow retry waits 10000 ms. Each later one calls the
                                // activity's increment, so the wait grows by whatever step the
                                // activity applies.
                                if (mChannelActivity.getVideoPlaybackErrorDelay() == 0) {
                                    // First attempt after the 2 quick attempts
                                    mChannelActivity.setVideoPlaybackErrorDelay(10000);
                                } else {
                                    mChannelActivity.incrementVideoPlaybackErrorDelay();
                                }

                                Log.w(TAG, "playback error counter is " +
                                        mChannelActivity.getVideoPlaybackErrorCounter() +
                                        ", retrying after " + (mChannelActivity.getVideoPlaybackErrorDelay() / 1000) +
                                        " seconds, reloading channel details from server ...");

                                if (mVideoPlaybackErrorRunnable != null) {
                                    mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                                }


                                // The slow retry calls changeChannel. Because the counter is above
                                // zero, that reloads channel details from the API and may pick up
                                // a new URL.
                                mVideoPlaybackErrorRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        mChannelActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reload channel details from the server
                                                changeChannel();
                                            }
                                        });
                                    }
                                };
                                // The delay is read after the update above, so it is the new
                                // value.
                                mVideoPlaybackErrorHandler.postDelayed(mVideoPlaybackErrorRunnable, mChannelActivity.getVideoPlaybackErrorDelay());

                                // Report the playback error to the server
                                SharedPreferences apiSettings = mChannelActivity.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE);
                                // Users who are not logged in are reported under the "<guest>"
                                // placeholder.
                                final String user = apiSettings.getString("username", "<guest>");
                                Api api = Api.getInstance(mChannelActivity.getApplicationContext());
                                // The report is sent without waiting for a result. The retry is
                                // already scheduled, and a failed report is only logged.
                                api.reportPlaybackError(
                                        user,
                                        PlaybackTimer.getInstance(mChannelActivity).getDeviceNotifier().getDeviceId(),
                                        PlaybackTimer.getInstance(mChannelActivity).getDeviceNotifier().getDeviceName(),
                                        url,
                                        "channel",
                                        channel.getId(),
                                        mChannelActivity.getVideoPlaybackErrorCounter(),
                                        reportMessage,
                                        reportDetails,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // Nothing to do here
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Just log into Logcat
                                                Log.e(TAG, "Could not sent playback error report: "+error.toString());
                                            }
                                        }
                                );
                            }
                        }
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onPositionDiscontinuity: "+reason);
                    }
                }

                @Override
                public void onSeekProcessed() {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onSeekProcessed");
                    }
                }
            });
        }
    }

    /**
     * Play a preview HLS stream for premium channels, stopped after the free preview timeout.
     *
     * @param previewHlsStream the preview HLS stream
     */
    protected void playPreviewStream(String previewHlsStream) {
        // Requires a current channel whose preview flags were filled in by the details response.
        final Channel channel = mChannelProvider.getCurrent();
        // Both the admin flag and a positive timeout are needed. A timeout of 0 disables the
        // preview.
        if (channel.isFreePreview() && channel.getFreePreviewTimeout() > 0) {
            MyApplication myApplication = (MyApplication) getActivity().getApplication();
            final ArrayList<Integer> expiredPreviewChannels = myApplication.getExpiredPreviewChannels();
            // A channel already previewed this session gets a stopped player instead of a second
            // preview. The list lives on the application object.
            if (expiredPreviewChannels.contains(channel.getId())) {
                Log.d(TAG, "Skipping preview stream playback because it already played this session");

                // Ensure player is no longer playing the previous stream
                stopPlayback();
            } else {
                // Preview mode leaves the playback timer and inactivity timeout off, and its
                // errors are not reported.
                playChannelStream(channel, previewHlsStream, true);

                // showErrorScreen hid the video view just before, so it is shown again for the
                // preview.
                mChannelPlayerSimpleExoPlayerView.setVisibility(View.VISIBLE);

                // Any earlier cutoff is removed, so only this preview's timeout is pending.
                if (mPreviewStreamRunnable != null) {
                    mPreviewStreamHandler.removeCallbacks(mPreviewStreamRunnable);
                }

                mPreviewStreamRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Stopping preview stream after "+
                                channel.getFreePreviewTimeout()+" seconds and mark channel preview as expired");
                        stopPlayback();

                        // We don't want the preview stream to loop when this channel is replayed
                        expiredPreviewChannels.add(Integer.valueOf(channel.getId()));
                    }
                };
                // The timeout is converted from seconds, so 30 becomes 30000 ms. The cutoff then
                // stops the player and marks the channel so the preview does not play again this
                // session.
                mPreviewStreamHandler.postDelayed(mPreviewStreamRunnable, channel.getFreePreviewTimeout() * 1000);
            }
        } else {
            Log.d(TAG, "Skipping preview stream playback because it was disabled from admin");
        }
    }

    /**
     * Test whether the requested URI is the same as the previous playback URL.
     * Check {@link Utils#isPreviousUri} for more information.
     *
     * @param currentUriString the new URI string
     * @return true if the current URI is the same as the previous one, otherwise false.
     */
    private boolean isPreviousUri(String currentUriString) {
        // The host's last playback URL is compared with the new one, using the rules in
        // Utils.isPreviousUri.
        return Utils.isPreviousUri(
                mSimpleExoPlayerControl.getPreviousPlaybackUrl(),
                currentUriString
        );
    }

    /**
     * Stop player playback by telling {@link #mSimpleExoPlayerControl}
     * to stop actions from {@link SimpleExoPlayer}.
     */
    protected void stopPlayback() {
        SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();
        // Stopping the shared player affects any view bound to it, not only this fragment's.
        simpleExoPlayer.stop();
    }

    /**
     * Stop the playback and show an error message instead of the players.
     *
     * @param msg the error message to be shown
     */
    protected void showErrorScreen(String msg) {
        // The player is stopped before the message is shown, so no audio continues behind it. The
        // watch timer also stops, and all player views and the spinner are hidden.
        stopPlayback();

        mPlaybackTimer.stop();

        mChannelPlayerSimpleExoPlayerView.setVisibility(View.GONE);
        mBuffering.setVisibility(View.GONE);
        mRadioPlayer.setVisibility(View.GONE);
        mPlaybackError.setText(msg);
        mPlaybackError.setVisibility(View.VISIBLE);
    }

    /**
     * Handle a digit pressed remotely on a TV. A shortcut to {@link ChannelChanger#handle(int)}.
     *
     * @param digit the digit pressed remotely, in range 0-9.
     */
    public void handleDigit(int digit) {
        // An invalid digit is logged and ignored. The displayed number and the idle timer stay as
        // they were.
        try {
            mChannelChanger.handle(digit);
        } catch (IllegalArgumentException e) {
            // Ignore invalid keys pressed remotely
            Log.e(TAG, "invalid digit: "+e.toString());
            return;
        }

        // Change the state of the view with the new channel number
        mRequestedChannel.setText(mChannelChanger.getRequestedChannelNumberFormatted());
        mRequestedChannel.setVisibility(View.VISIBLE);

        // A complete number is requested at once. Otherwise the 3 second idle timer restarts, so
        // each new digit extends the time allowed for typing.
        if (mChannelChanger.isComplete()) {
            changeChannelByRequest();
        } else {
            setChannelChangerTimer();
        }
    }

    private void setChannelChangerTimer() {
        // Cancelling first keeps a single idle timer alive, so only the last digit's window can
        // fire.
        cancelChannelChangerTimer();
        mChannelChangerTimer = new Timer();
        // The task runs on the Timer's thread and has to move to the UI thread to update views.
        mChannelChangerTimer.schedule(new TimerTask() {
            public void run() {
                // The fragment may have left its activity by the time this fires.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeChannelByRequest();
                        }
                    });
                }
            }
        }, 3000);
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is cleared and the next call creates a
     * new one. Calling this when no timer exists does nothing.
     */
    private void cancelChannelChangerTimer() {
        if (mChannelChangerTimer != null) {
            mChannelChangerTimer.cancel();
            mChannelChangerTimer = null;
        }
    }

    public void hideChannelChanger() {
        // Hide the current number instantly
        mRequestedChannel.setVisibility(View.GONE);
    }

    /**
     * Requests the number typed so far. The idle timer is cancelled first, so a pending timeout
     * does not request it a second time.
     */
    private void changeChannelByRequest() {
        cancelChannelChangerTimer();

        try {
            // An IndexOutOfBoundsException here means the number matches no channel. No listener
            // is called in that case.
            int channelNumber = mChannelChanger.getRequestedChannelNumber();

            // Update the current channel in the activity if
            // the pressed key triggered a requested channel number
            if (mChannelNumberRequestedListener != null) {
                mChannelNumberRequestedListener.onChannelNumberRequested(channelNumber);
            }
        } catch (IndexOutOfBoundsException e1) {
            // Show "not found" and then hide
            new Timer().schedule(new TimerTask() {
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRequestedChannel.setText("not found");
                            }
                        });
                    }
                }
            }, 500);

            new Timer().schedule(new TimerTask() {
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRequestedChannel.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }, 3000);
        }

        // The changer is reset on every path, so the next digit starts a new number.
        mChannelChanger.reset();
    }

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            // A start time of C.TIME_UNSET means the load has no media interval, for example a
            // playlist, so only the URI is logged.
            if (mediaStartTimeMs != C.TIME_UNSET)
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted for interval "+getTimeString(mediaStartTimeMs)+" - "+getTimeString(mediaEndTimeMs)+" ==> "+dataSpec.uri);
            else
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted ==> "+dataSpec.uri);
        }
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            // formatShortFileSize turns the byte count into a short human-readable size using the
            // activity as context.
            if (mediaStartTimeMs != C.TIME_UNSET)
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted for interval "+getTimeString(mediaStartTimeMs)+" - "+getTimeString(mediaEndTimeMs)+": loaded "+Formatter.formatShortFileSize(getActivity(), bytesLoaded)+" in "+ getTimeString(loadDurationMs)+" seconds ==> "+dataSpec.uri);
            else
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted: loaded "+Formatter.formatShortFileSize(getActivity(), bytesLoaded)+" in "+ getTimeString(loadDurationMs)+" seconds ==> "+dataSpec.uri);
        }
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            if (mediaStartTimeMs != C.TIME_UNSET)
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled for interval "+getTimeString(mediaStartTimeMs)+" - "+getTimeString(mediaEndTimeMs)+" ==> "+dataSpec.uri);
            else
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled ==> "+dataSpec.uri);
        }
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            if (mediaStartTimeMs != C.TIME_UNSET)
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError for interval "+getTimeString(mediaStartTimeMs)+" - "+getTimeString(mediaEndTimeMs)+" ==> "+dataSpec.uri);
            else
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError ==> "+dataSpec.uri);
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

    @Override
    public void onLoadError(IOException error) {
        // Unlike the adaptive callbacks, this one is gated on the ERROR level and logs the
        // exception with its stack trace.
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.ERROR)) {
            Log.e(TAG_ADAPTIVE_MEDIA_SOURCE, "ExtractorMediaSource onLoadError: "+(error.getMessage() != null ? error.getMessage() : error.toString()), error);
        }
    }

    /**
     * Turns a Player state constant into a log label. Values that are not one of the four states
     * are shown as UNKNOWN.
     */
    private String getStateString(int playbackState) {
        String text = "";
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                text += "BUFFERING";
                break;
            case Player.STATE_ENDED:
                text += "ENDED";
                break;
            case Player.STATE_IDLE:
                text += "IDLE";
                break;
            case Player.STATE_READY:
                text += "READY";
                break;
            default:
                text += "UNKNOWN";
                break;
        }
        return text;
    }

    /**
     * Formats a millisecond value as minutes:seconds.millis, adding hours when there are any.
     * Example: 3723456 gives 1 h, leaving 123456, then 2 min, leaving 3456, then 3 s and 456 ms,
     * so "01:02:03.456". 65432 gives "01:05.432".
     */
    private static String getTimeString(long timeMs) {
        if (timeMs == C.TIME_UNSET)
            return "?";

        long hours = TimeUnit.MILLISECONDS.toHours(timeMs);
        timeMs -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs);
        timeMs -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs);
        timeMs -= TimeUnit.SECONDS.toMillis(seconds);
        return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, timeMs) :
                String.format(Locale.US, "%02d:%02d.%03d", minutes, seconds, timeMs);
    }

    /**
     * Hide any shown timeout or paused prompt and, if needed, schedule a new
     * player timeout after which the timeout prompt is shown.
     *
     * @return true if this event was consumed (like when timeout prompt is shown), otherwise false
     */
    public boolean setupPlayerTimeout() {
        // This log line calls getActivity().getApplication() before the null check below, so the
        // method has to run while attached. The stored timeout is in milliseconds and is logged in
        // minutes, so 600000 logs as 10.
        Log.e(TAG, "setupPlayerTimeout => mShouldPlayerTimeout: "+mShouldPlayerTimeout+", mIsPlayerTimeout: "+mIsPlayerTimeout+", mIsPlayerPaused: "+mIsPlayerPaused+", timeout: "+(((MyApplication) getActivity().getApplication()).getPlayerTimeout() / 60 / 1000));
        boolean eventConsumed = false;
        // If a prompt is visible, the call counts as consumed and dismisses it. The timeout prompt
        // is just hidden, while the paused prompt is hidden and playback resumes.
        if (mIsPlayerTimeout || mIsPlayerPaused) {
            // Reset button focus and timer timeout
            eventConsumed = true;

            if (mIsPlayerTimeout) {
                resetPlayerTimeout();
            } else if (mIsPlayerPaused) {
                resetPlayerPaused();
            }
        }
        // Both the pending timeout and the pending pause are always cleared before rearming, so
        // the countdown starts fresh from this call.
        cancelPlayerTimeout();

        Activity activity = getActivity();
        if (activity != null) {
            // Only an armed stream gets a new countdown. The duration comes from the application
            // object in milliseconds.
            if (mShouldPlayerTimeout) {
                mPlayerTimeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        handlePlayerTimeout();
                    }
                };
                mPlayerTimeoutHandler.postDelayed(mPlayerTimeoutRunnable, ((MyApplication) activity.getApplication()).getPlayerTimeout());
            }
        }

        // The return value lets callers tell whether the input only dismissed a prompt.
        return eventConsumed;
    }

    /**
     * Cancel any runnable set up for player timeout.
     */
    private void cancelPlayerTimeout() {
        // Both tasks are removed, so a pause scheduled by an earlier timeout prompt cannot fire
        // after the user reacts.
        if (mPlayerTimeoutRunnable != null) {
            mPlayerTimeoutHandler.removeCallbacks(mPlayerTimeoutRunnable);
        }
        if (mPlayerPausedRunnable != null) {
            mPlayerPausedHandler.removeCallbacks(mPlayerPausedRunnable);
        }
    }

    /**
     * Handle player timeout.
     * Display the timeout button, focus on it and set up the "player paused" handler.
     */
    protected void handlePlayerTimeout() {
        // The option button takes focus so that one remote press can answer the prompt. If nobody
        // presses within 30 seconds, handlePlayerPaused pauses playback.
        mIsPlayerTimeout = true;
        mPlayerTimeoutContainer.setVisibility(View.VISIBLE);
        mPlayerTimeoutOption.requestFocus();

        mPlayerPausedRunnable = new Runnable() {
            @Override
            public void run() {
                handlePlayerPaused();
            }
        };
        mPlayerPausedHandler.postDelayed(mPlayerPausedRunnable, 30000);
    }

    /**
     * Reset player timeout when the user interacts with the timeout button.
     */
    protected void resetPlayerTimeout() {
        // Only hides the prompt. The countdown is rearmed by setupPlayerTimeout, which calls this.
        mIsPlayerTimeout = false;
        mPlayerTimeoutContainer.setVisibility(View.GONE);
    }

    /**
     * Handle player pause.
     * Hide the timeout screen, display the player paused button, focus on it and pause the player.
     */
    protected void handlePlayerPaused() {
        // Player paused
        mIsPlayerTimeout = false;
        // The timeout prompt is swapped for the paused prompt, which takes focus.
        mPlayerTimeoutContainer.setVisibility(View.GONE);
        mIsPlayerPaused = true;
        mPlayerPausedContainer.setVisibility(View.VISIBLE);
        mPlayerPausedOption.requestFocus();

        // Pause the player
        mSimpleExoPlayerControl.getSimpleExoPlayer().setPlayWhenReady(false);
    }

    /**
     * Reset the player paused state and resume the playback.
     */
    protected void resetPlayerPaused() {
        // Clears the paused state and restarts playback of the stream that is still loaded.
        mIsPlayerPaused = false;
        mPlayerPausedContainer.setVisibility(View.GONE);

        // Continue with the playback
        mSimpleExoPlayerControl.getSimpleExoPlayer().setPlayWhenReady(true);
    }
}
