/*
 * Plays a channel fullscreen and lays the overlays around the player. Swipes change channels, an
 * upward swipe opens the guide and a tap shows an info overlay with the current event, which hides
 * itself after a while. Subscription and membership overlays cover the player when playback is
 * refused, and the current channel is mirrored to a Cast receiver when one is connected. For radio
 * channels the current song comes from a CursorLoader on the guide content provider, and that
 * loader restarts when a song-change broadcast arrives. The flag mHasError is shared by the
 * overlay, cast-button and auto-hide logic. onAttach must run before the listeners are used, and
 * onCreateView must run before onViewCreated and changeChannel, because it sets up the cast
 * manager and the route button.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.MediaRouteButton;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.LoginActivity;
import com.raltatia.ui.activity.RegisterActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelGuideRequestedListener;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.listener.OnSwipeTouchListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.upgrade.ChoosePackageActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LoaderCallbacks for loader id 0, which reads the current radio channel's song
 * from the guide provider.
 */
public class ChannelFullscreenFragment extends ChannelPlayerBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String TAG = ChannelFullscreenFragment.class.getName();
    /**
     * The current channel is read from this shared provider at each step instead of being cached,
     * so every handler sees the channel that is current at that moment.
     */
    private ChannelProvider mChannelProvider = ChannelProvider.getInstance();
    private OnChannelGuideRequestedListener mOnChannelGuideRequestedListener;
    /**
     * Kept from onAttach so that cast callbacks and API responses can show Toasts and start the
     * cast controller.
     */
    private Activity activity;

    /**
     * Null when Play services are missing or the instance cannot be obtained; every use is guarded
     * by a null check.
     */
    private VideoCastManager mCastManager;
    private VideoCastConsumerImpl mVideoCastConsumer;
    /**
     * Media built for the current channel; changeChannel and the launchCast responses overwrite
     * it.
     */
    private MediaInfo mMediaInfo;
    private MediaRouteButton mMediaRouteButton;

    private RelativeLayout mChannelInfo;
    private TextView mChannelNumber;
    private TextView mChannelName;
    private TextView mEventName;
    private ProgressBar mEventProgress;
    private TextView mEventStart;
    private TextView mEventEnd;
    private TextView mBuyThisMusic;
    private TextView mOmniverse;
    /**
     * Holds only the 5-second auto-hide timer for the info overlay, and is null when no hide is
     * pending.
     */
    private Timer mChannelInfoTimer;

    private FrameLayout mSubscrRequired;
    private TextView mSubscrRequiredTitle;
    private TextView mSubscrRequiredLine1;
    private TextView mSubscrRequiredLine2;
    private LinearLayout mSubscrRequiredActions;
    private Button mSubscrRequiredActionLogin;
    private Button mSubscrRequiredActionRegister;
    private Button mSubscrRequiredActionPurchase;

    // Callback when Radio Song has changed
    private BroadcastReceiver mRadioSongChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields 0, which the channel_id > 0 check below
            // rejects.
            int channel_id = intent.getIntExtra("channel_id", 0);
            Channel channel = mChannelProvider.getCurrent();
            if (channel_id > 0 && channel_id == channel.getId()) {
                Log.d(TAG, "restarting loader due to Push Notification broadcast");
                // Restarting loader 0 runs onCreateLoader again for the current channel, and
                // onLoadFinished then shows the new song.
                getLoaderManager().restartLoader(0, null, ChannelFullscreenFragment.this);
            } else {
                Log.d(TAG, "ignoring Push Notification broadcast because it's for a different channel");
            }
        }
    };

    /**
     * Set by the error and membership screens and cleared by hideErrorLayoutElements; while true
     * the cast button stays hidden and the info overlay does not auto-hide.
     */
    private boolean mHasError = false;

    /**
     * Stores the host activity as both listeners and fails at once with a ClassCastException that
     * names the activity if it lacks either interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mChannelNumberRequestedListener = (OnChannelNumberRequestedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelNumberRequestedListener");
        }
        try {
            mOnChannelGuideRequestedListener = (OnChannelGuideRequestedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelGuideRequestedListener");
        }
        this.activity = activity;
    }

    /**
     * Cast setup lives here, before onViewCreated, so mMediaRouteButton and mVideoCastConsumer
     * exist only when mCastManager is non-null; later code checks mCastManager before touching
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_channel_playback, container, false);

        // Chromecast
        if (Utils.checkGooglePlayServices(getActivity())) {
            try {
                // If obtaining the instance throws IllegalStateException, casting is disabled by
                // leaving the field null.
                mCastManager = VideoCastManager.getInstance();
            } catch (IllegalStateException e) {
                mCastManager = null;
            }
        } else {
            mCastManager = null;
        }

        if (mCastManager != null) {
            mMediaRouteButton = (MediaRouteButton) rootView.findViewById(R.id.media_route_button);
            mCastManager.addMediaRouterButton(mMediaRouteButton);

            // The consumer keeps the route button in step with device availability and the error
            // state, starts casting as soon as an application connects, and drops the session when
            // a media load fails.
            mVideoCastConsumer = new VideoCastConsumerImpl() {
                @Override
                public void onCastAvailabilityChanged(boolean castPresent) {
                    Log.d(TAG, "onCastAvailabilityChanged: castPresent = " + String.valueOf(castPresent));
                    // The button is shown only when a Cast device is present and no error screen
                    // is up.
                    mMediaRouteButton.setVisibility(castPresent && !mHasError ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                    Log.d(TAG, "onApplicationConnected: " + sessionId);
                    // On connecting, the current channel is sent to the receiver right away.
                    launchCast();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    Toast.makeText(activity, getString(R.string.connection_temp_lost), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onConnectivityRecovered() {
                    Toast.makeText(activity, getString(R.string.connection_recovered), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onMediaLoadResult(int statusCode) {
                    super.onMediaLoadResult(statusCode);

                    // Any code other than SUCCESS drops the cast session instead of leaving a
                    // receiver with failed media.
                    if (statusCode != CastStatusCodes.SUCCESS) {
                        Log.e(TAG, "onMediaLoadResult: " + statusCode);
                        if (mCastManager != null) {
                            mCastManager.disconnect();
                        }
                    }
                }
            };

            // Added here and removed in onDetach; the two calls must stay paired, or callbacks
            // would keep reaching a detached fragment.
            mCastManager.addVideoCastConsumer(mVideoCastConsumer);
        }

        return rootView;
    }

    /**
     * Binds the overlay views and wires the gestures and the buy button; the views must be bound
     * before changeChannel or any error screen touches them.
     */
    @Override
    public void onViewCreated(final View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // Channel info
        mChannelInfo       = (RelativeLayout) root.findViewById(R.id.channel_info);
        mChannelNumber     = (TextView) root.findViewById(R.id.channel_number);
        mChannelName       = (TextView) root.findViewById(R.id.channel_name);
        mEventName         = (TextView) root.findViewById(R.id.event_name);
        mEventProgress     = (ProgressBar) root.findViewById(R.id.event_progress);
        mEventName         = (TextView) root.findViewById(R.id.event_name);
        mEventStart        = (TextView) root.findViewById(R.id.event_start);
        mEventEnd          = (TextView) root.findViewById(R.id.event_end);
        mBuyThisMusic      = (TextView) root.findViewById(R.id.buy_this_music);
        mOmniverse         = (TextView) root.findViewById(R.id.omniverse_notice);

        // Subscription required
        mSubscrRequired = (FrameLayout) root.findViewById(R.id.subscription_required);
        mSubscrRequiredTitle = (TextView) root.findViewById(R.id.subscription_required_title);
        mSubscrRequiredLine1 = (TextView) root.findViewById(R.id.subscription_required_line_1);
        mSubscrRequiredLine2 = (TextView) root.findViewById(R.id.subscription_required_line_2);
        mSubscrRequiredActions = (LinearLayout) root.findViewById(R.id.subscription_required_actions);
        mSubscrRequiredActionLogin = (Button) root.findViewById(R.id.subscription_required_actions_login);
        mSubscrRequiredActionRegister = (Button) root.findViewById(R.id.subscription_required_actions_register);
        mSubscrRequiredActionPurchase = (Button) root.findViewById(R.id.subscription_required_actions_purchase);

        // Touch events
        final RelativeLayout channelPlayerContainer = (RelativeLayout) root.findViewById(R.id.channel_player_container);
        // Right swipe moves to the next channel, left to the previous one, an upward swipe asks
        // the activity for the guide, and a single tap shows the info overlay.
        channelPlayerContainer.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public boolean onSwipeRight() {
                // Channels caught by the two flag checks are handed to a Utils launcher and never
                // become current here; the rest are recorded in history, made current, and then
                // played through changeChannel.
                Channel requestedChannel = mChannelProvider.next();
                if (requestedChannel.isTvEverywhere()) { // TODO is there a better way to do this?
                    Utils.launchTvEverywhereChannel(getActivity(), requestedChannel);
                } else if (requestedChannel.isSling()) { // TODO is there a better way to do this?
                    Utils.launchSlingChannel(getActivity(), requestedChannel);
                } else {
                    History.getInstance(getActivity()).setHistoryChannelId(requestedChannel.getId());
                    mChannelProvider.setCurrent(requestedChannel);
                    // changeChannel reads the provider, so setCurrent must come first.
                    changeChannel();
                }
                // Returning true consumes the gesture.
                return true;
            }

            @Override
            public boolean onSwipeLeft() {
                // Mirrors onSwipeRight, taking the previous channel from the provider instead of
                // the next.
                Channel requestedChannel = mChannelProvider.previous();
                if (requestedChannel.isTvEverywhere()) { // TODO is there a better way to do this?
                    Utils.launchTvEverywhereChannel(getActivity(), requestedChannel);
                } else if (requestedChannel.isSling()) { // TODO is there a better way to do this?
                    Utils.launchSlingChannel(getActivity(), requestedChannel);
                } else {
                    History.getInstance(getActivity()).setHistoryChannelId(requestedChannel.getId());
                    mChannelProvider.setCurrent(requestedChannel);
                    changeChannel();
                }
                return true;
            }

            public boolean onSwipeTop() {
                // The guide is opened by the host activity through the listener stored in
                // onAttach.
                mOnChannelGuideRequestedListener.onChannelGuideRequested();
                return true;
            }

            public void onSingleTapConfirmed() {
                showChannelInfo();
            }
        });

        // Acts only for a radio channel whose current event has a non-empty purchase URL; anything
        // else makes the tap do nothing.
        mBuyThisMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Channel channel = mChannelProvider.getCurrent();
                if (!channel.isRadio()) {
                    return;
                }
                Event event = channel.getCurrentEvent();
                if (event == null) {
                    return;
                }
                String url = event.getPurchaseUrl();
                if (url != null && !url.isEmpty()) {
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
        });
    }

    /**
     * Registers the song receiver for radio, hides the buy button until the loader finds a
     * purchase URL, and records in history that the player is showing.
     */
    @Override
    public void onResume() {
        super.onResume();
        Channel channel = mChannelProvider.getCurrent();
        if (channel.isRadio()) {
            // The receiver is registered only while resumed and only when the current channel is
            // radio. onPause unregisters it whatever channel plays by then.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRadioSongChanged, new IntentFilter("com.raltatia.ui.service.RADIO_SONG_CHANGED"));
        }
        // The button comes back only through onLoadFinished, once a purchase URL is present.
        mBuyThisMusic.setVisibility(View.GONE);
        History.getInstance(getActivity()).setHistoryChannelPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The radio it was registered for may have been zapped away from; unregistering a
        // receiver that isn't registered does nothing.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRadioSongChanged);
    }

    /**
     * Cancels only the auto-hide timer; the short requested-channel timer in doShowChannelInfo
     * runs to its end on its own.
     */
    public void onStop() {
        super.onStop();
        cancelChannelInfoTimer();
    }

    /**
     * Removes the consumer added in onCreateView so cast callbacks no longer reach this fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mVideoCastConsumer);
        }
    }

    /**
     * The base class loads the channel, and once it has loaded, the info overlay is shown from
     * cached data and the cast state is reconciled with the new channel.
     */
    @Override
    public void changeChannel() {
        super.changeChannel(new ChannelActivity.OnLoadCompleteListener() {
            public void onLoaded() {
                // false skips the server fetch, so a channel without a current event shows the "no
                // information" text right away.
                showChannelInfo(false);
                if (mCastManager != null) {
                    // Hidden when no route is available, when an error screen is up, or when the
                    // channel requires a membership.
                    mMediaRouteButton.setVisibility(!mCastManager.isAnyRouteAvailable() || mHasError || mChannelProvider.getCurrent().isRequiredMembership() ? View.GONE : View.VISIBLE);

                    // With a session open, the cast is relaunched if the receiver has no media, if
                    // its media info is null, or if that media differs from this channel's;
                    // otherwise the receiver is left alone.
                    if (mCastManager.isConnected()) {
                        try {
                            if (mCastManager.isRemoteMediaLoaded()) {
                                mMediaInfo = Utils.getChannelMediaInfo(mChannelProvider.getCurrent());
                                if (mMediaInfo != null) {
                                    MediaInfo remoteMediaInfo = mCastManager.getRemoteMediaInformation();
                                    if (remoteMediaInfo == null) {
                                        Log.i(TAG, "starting cast - connected, but getRemoteMediaInformation() returned null");
                                        launchCast();
                                    } else {
                                        // Zero stands for unknown. Missing custom data leaves an
                                        // id at 0, and a JSONException stops the remaining reads,
                                        // so those ids stay 0 too.
                                        int remoteMediaInfoChannelId = 0;
                                        int mediaInfoChannelId = 0;
                                        try {
                                            JSONObject remoteMediaInfoCustomData = remoteMediaInfo.getCustomData();
                                            if (remoteMediaInfoCustomData != null) {
                                                remoteMediaInfoChannelId = remoteMediaInfoCustomData.getInt("channel_id");
                                            }
                                            JSONObject mediaInfoCustomData = mMediaInfo.getCustomData();
                                            if (mediaInfoCustomData != null) {
                                                mediaInfoChannelId = mediaInfoCustomData.getInt("channel_id");
                                            }
                                        } catch (JSONException e) {

                                        }
                                        // Example: remote id 12, local id 12 and the same stream
                                        // and media types keep the receiver as is; a remote id of
                                        // 0, or 12 against 15, relaunches.
                                        if (remoteMediaInfo.getStreamType() != mMediaInfo.getStreamType() ||
                                            remoteMediaInfo.getMetadata().getMediaType() != mMediaInfo.getMetadata().getMediaType() ||
                                            remoteMediaInfoChannelId == 0 || remoteMediaInfoChannelId != mediaInfoChannelId) {
                                            Log.i(TAG, "starting cast - connected, but remote media is different than current media");
                                            launchCast();
                                        } else {
                                            Log.i(TAG, "not starting cast - current media is already loaded on the remote player");
                                        }
                                    }
                                }
                            } else {
                                Log.i(TAG, "starting cast - connected, but no remote media is loaded");
                                launchCast();
                            }
                        } catch (TransientNetworkDisconnectionException e) {
                            Log.e(TAG, "TransientNetworkDisconnectionException thrown when trying to get remote media information", e);
                        } catch (NoConnectionException e) {
                            Log.e(TAG, "NoConnectionException thrown when trying to get remote media information", e);
                        }
                    }
                }
            }
        });

        // Hidden at once on every zap; onLoadFinished shows it again for a radio channel that has
        // a purchase URL.
        mBuyThisMusic.setVisibility(View.GONE);
    }

    /**
     * Resets the subscription overlay to fully hidden and clears mHasError; the error screens
     * below call this before filling it in.
     */
    @Override
    protected void hideErrorLayoutElements() {
        super.hideErrorLayoutElements();
        mHasError = false;
        mSubscrRequired.setVisibility(View.GONE);
        mSubscrRequiredTitle.setVisibility(View.GONE);
        mSubscrRequiredLine1.setVisibility(View.GONE);
        mSubscrRequiredLine2.setVisibility(View.GONE);
        mSubscrRequiredActions.setVisibility(View.GONE);
        mSubscrRequiredActionLogin.setVisibility(View.GONE);
        mSubscrRequiredActionRegister.setVisibility(View.GONE);
        mSubscrRequiredActionPurchase.setVisibility(View.GONE);
    }

    /**
     * Drops any cast session, hides the route button, and then shows the info overlay; because
     * mHasError is set first, doShowChannelInfo starts no auto-hide timer, so the info stays up.
     */
    @Override
    protected void showErrorScreen(String msg) {
        super.showErrorScreen(msg);
        if (mMediaRouteButton != null) {
            mMediaRouteButton.setVisibility(View.GONE);
        }

        if (mCastManager != null) {
            mCastManager.disconnect();
        }
        mHasError = true;
        showChannelInfo(true);
    }

    /**
     * The order matters: showErrorScreen disconnects the cast and shows the info,
     * hideErrorLayoutElements then clears the overlay and mHasError, and so the flag is set again
     * just after.
     */
    @Override
    protected void showSubscriptionErrorScreen(String message, int packages, String previewUrl) {
        showErrorScreen(message);
        hideErrorLayoutElements();
        mHasError = true;

        mSubscrRequiredTitle.setText(message);

        // Logged-in users get one line pointing to the offers page; guests get two lines and the
        // login and register buttons.
        if (Api.getInstance(getActivity()).isLoggedIn()) {
            String baseUrl = "https://www.tvservice.example";
            baseUrl = baseUrl.replace("http://", "");
            String purchaseUrl = baseUrl + "/offers";
            // Html.fromHtml turns the markup in the formatted string resource into styled text for
            // the TextView.
            mSubscrRequiredLine1.setText(Html.fromHtml(String.format(getString(R.string.visit_purchase_package), purchaseUrl)));
            mSubscrRequiredLine1.setVisibility(View.VISIBLE);
        } else {
            mSubscrRequiredLine1.setText(String.format(getString(R.string.subscription_required_guest_login), getString(R.string.app_name)));
            mSubscrRequiredLine1.setVisibility(View.VISIBLE);

            mSubscrRequiredLine2.setText(String.format(getString(R.string.subscription_required_guest_register), getString(R.string.app_name)));
            mSubscrRequiredLine2.setVisibility(View.VISIBLE);

            mSubscrRequiredActionLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            });
            mSubscrRequiredActionLogin.setVisibility(View.VISIBLE);
            // Login takes focus here, but when packages > 0 the later requestFocus on the purchase
            // button wins.
            mSubscrRequiredActionLogin.requestFocus();

            mSubscrRequiredActionRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    startActivity(intent);
                }
            });
            mSubscrRequiredActionRegister.setVisibility(View.VISIBLE);
        }

        // With packages at 0 the purchase button stays hidden, as hideErrorLayoutElements left it.
        if (packages > 0) {
            mSubscrRequiredActionPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChoosePackageActivity.class);
                    Channel channel = mChannelProvider.getCurrent();
                    intent.putExtra("selected_channel_id", channel.getId());
                    intent.putExtra("selected_channel_name", channel.getName());
                    startActivity(intent);
                }
            });
            mSubscrRequiredActionPurchase.setVisibility(View.VISIBLE);
            mSubscrRequiredActionPurchase.requestFocus();
        }

        mSubscrRequiredActions.setVisibility(View.VISIBLE);
        mSubscrRequiredTitle.setVisibility(View.VISIBLE);
        mSubscrRequired.setVisibility(View.VISIBLE);

        // The preview stream starts only after the overlay is fully set up.
        playPreviewStream(previewUrl);
    }

    /**
     * Unlike the subscription screen, this one does not go through showErrorScreen: it leaves the
     * cast session as it is, hides the channel info, and offers only login and register, never
     * purchase.
     */
    @Override
    protected void showRequiredMembershipScreen(String title, String subtitle) {
        hideChannelInfo();
        mHasError = true;

        mSubscrRequiredTitle.setText(title);
        mSubscrRequiredTitle.setVisibility(View.VISIBLE);

        mSubscrRequiredLine1.setText(subtitle);
        mSubscrRequiredLine1.setVisibility(View.VISIBLE);

        mSubscrRequiredLine2.setVisibility(View.GONE);

        mSubscrRequiredActionLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
        mSubscrRequiredActionLogin.setVisibility(View.VISIBLE);
        mSubscrRequiredActionLogin.requestFocus();

        mSubscrRequiredActionRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                startActivity(intent);
            }
        });
        mSubscrRequiredActionRegister.setVisibility(View.VISIBLE);
        mSubscrRequiredActionPurchase.setVisibility(View.GONE);

        mSubscrRequiredActions.setVisibility(View.VISIBLE);
        mSubscrRequired.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the stream URL for the current channel from the API, then opens the cast controller
     * with media built from it, playing from position 0 and starting at once. Radio and TV
     * channels use different endpoints and JSON shapes. It is only reached through code that
     * checked mCastManager, so mCastManager is non-null here.
     */
    private void launchCast() {
        Channel currentChannel = mChannelProvider.getCurrent();
        // The copy takes the fetched URL, so the provider's channel object keeps its own URL.
        final Channel channel = new Channel(currentChannel);
        // The application context keeps the request from holding on to the activity.
        final Api api = Api.getInstance(getActivity().getApplicationContext());
        if (channel.isRadio()) {
            api.getRadioChannel(channel.getId(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            int status;
                            try {
                                // The JSON "status" field decides success. A missing status, a
                                // missing "radio" object or a missing "stream" string is logged,
                                // and the method returns without casting.
                                status = response.getInt("status");
                            } catch (JSONException e) {
                                Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                                return;
                            }

                            if (status == 200) {
                                JSONObject jsonObject;
                                String url;

                                try {
                                    jsonObject = response.getJSONObject("radio");
                                } catch (JSONException e) {
                                    Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                                    return;
                                }

                                try {
                                    url = jsonObject.getString("stream");
                                } catch (JSONException e) {
                                    Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                                    return;
                                }
                                channel.setUrl(url);

                                mMediaInfo = Utils.getChannelMediaInfo(channel);
                                if (mMediaInfo != null) {
                                    // Uses the activity stored in onAttach, because this response
                                    // may arrive after getActivity has changed.
                                    mCastManager.startVideoCastControllerActivity(activity, mMediaInfo, 0, true);
                                }
                            } else {
                                Log.e(TAG, "Failed to load radio channel details from API: received HTTP response code " + String.valueOf(status));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "Network error: " + error.toString());
                        }
                    });
        } else {
            api.getChannel(channel.getId(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            int status;
                            try {
                                status = response.getInt("status");
                            } catch (JSONException e) {
                                Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                                return;
                            }

                            // Any status other than 200 is logged, and nothing is cast.
                            if (status == 200) {
                                JSONObject jsonChannel;
                                String url;

                                try {
                                    jsonChannel = response.getJSONObject("channel");
                                } catch (JSONException e) {
                                    Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                                    return;
                                }

                                try {
                                    // The "multicast" source is preferred; "hls" is tried only
                                    // when it is absent, and the method gives up if both are
                                    // missing.
                                    url = jsonChannel.getJSONObject("sources").getString("multicast");
                                } catch (JSONException e) {
                                    try {
                                        url = jsonChannel.getJSONObject("sources").getString("hls"); // fallback
                                    } catch (JSONException e2) {
                                        Log.e(TAG, "Failed to load channel details from API: " + e2.toString());
                                        return;
                                    }
                                }
                                channel.setUrl(url);

                                // Utils may return null, in which case nothing is cast.
                                mMediaInfo = Utils.getChannelMediaInfo(channel);
                                if (mMediaInfo != null) {
                                    mCastManager.startVideoCastControllerActivity(activity, mMediaInfo, 0, true);
                                }
                            } else {
                                Log.e(TAG, "Failed to load channel details from API: received HTTP response code " + String.valueOf(status));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "Network error: " + error.toString());
                        }
                    });
        }
    }

    /**
     * Radio, and TV with a current event, show at once. A TV channel without a current event
     * either waits for the API to load one (loadFromServer true) or shows the unknown placeholder
     * right away.
     */
    public void showChannelInfo(boolean loadFromServer) {
        Channel channel = mChannelProvider.getCurrent();
        if (channel.isRadio()) {
            // always show radio channel info immediately (the loader query runs in background)
            doShowChannelInfo();
        } else {
            Event event = channel.getCurrentEvent();
            if (event == null || !event.isCurrent()) {
                if (loadFromServer) {
                    // delay showing channel info until recently updated data arrives from server
                    Log.e(TAG, "Calling loadCurrentEvent from ChannelFullscreenFragment");
                    final Api api = Api.getInstance(getActivity().getApplicationContext());
                    // The callback ignores its channel argument; doShowChannelInfo reads the
                    // provider again, so a zap made during the request shows the newer channel.
                    api.loadCurrentEvent(channel, new OnCurrentEventListener() {
                        @Override
                        public void onCurrentEvent(Channel channel) {
                            doShowChannelInfo();
                        }
                    });
                } else {
                    doShowChannelInfo();
                }
            } else {
                doShowChannelInfo();
            }
        }
    }

    /**
     * Used by the tap gesture, which always allows a server fetch.
     */
    public void showChannelInfo() {
        showChannelInfo(true);
    }

    /**
     * Cancels any pending auto-hide first, so each call starts a new 5-second window: taps at 0 s
     * and 3 s hide the overlay at 8 s, not 5 s.
     */
    private void doShowChannelInfo() {
        cancelChannelInfoTimer();

        // Hides the requested-channel indicator after 300 ms. The timer is not kept in a field, so
        // cancelChannelInfoTimer does not stop it; it ends its own thread once it ran. It checks
        // getActivity for null because the fragment may have detached by the time it fires.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mRequestedChannel.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }, 300);

        // The channel number and name are set before the overlay becomes visible, so an old
        // channel never flashes on screen.
        Channel channel = mChannelProvider.getCurrent();
        mChannelNumber.setText(channel.getFormattedNumber());
        mChannelName.setText(channel.getName());
        renderChannelInfo();
        mChannelInfo.setVisibility(View.VISIBLE);

        // Auto-hide after 5 sec
        // On error screen, the info should remain on the screen all the time (not only first 5 seconds)
        if (!channel.isRadio() && !mHasError) {
            // A new Timer per call, since a cancelled Timer cannot schedule again.
            mChannelInfoTimer = new Timer();
            mChannelInfoTimer.schedule(new TimerTask() {
                public void run() {
                    // A current-event answer after onStop schedules this past onStop's cancel,
                    // so the fragment may have left its activity by the time it fires.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Timer tasks run on a background thread, so the view change is
                                // posted to the UI thread.
                                hideChannelInfo();
                            }
                        });
                    }
                }
            }, 5000);
        }
    }

    /**
     * Hides only the info box; the requested-channel indicator has its own timer.
     */
    private void hideChannelInfo() {
        mChannelInfo.setVisibility(View.GONE);
    }

    /**
     * For radio it restarts the song loader and hides the time fields. For TV it fills in the
     * event name, start and end times, and progress, or the placeholder when there is no current
     * event. The notice view is toggled last for both.
     */
    private void renderChannelInfo() {
        Channel channel = mChannelProvider.getCurrent();
        if (channel.isRadio()) {
            if (channel.isRadio()) {
                // The loader fills in mEventName and the radio image later, in onLoadFinished.
                getLoaderManager().restartLoader(0, null, this);
            }
            mEventStart.setVisibility(View.GONE);
            mEventEnd.setVisibility(View.GONE);
            mEventProgress.setVisibility(View.GONE);
        } else {
            mEventStart.setVisibility(View.VISIBLE);
            mEventEnd.setVisibility(View.VISIBLE);
            mEventProgress.setVisibility(View.VISIBLE);
            Event event = channel.getCurrentEvent();
            if (event == null || !event.isCurrent()) {
                renderUnknownChannelInfo();
            } else {
                Activity activity = getActivity();
                if (activity == null) { // fragment is no longer attached
                    return;
                }

                // The time format follows the device's 12- or 24-hour setting.
                final java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());

                mEventName.setText(event.getName());
                Date now = new Date();
                // Event times are in seconds and Date takes milliseconds, hence the factor 1000L.
                Date start = new Date(event.getStart() * 1000L);
                Date end = new Date((event.getStart() + event.getDuration()) * 1000L);
                mEventStart.setText(timeFormat.format(start.getTime()));
                mEventEnd.setText(timeFormat.format(end.getTime()));
                // Percentage elapsed, computed in long arithmetic: start 1000 s, duration 3600 s,
                // now 1900 s gives 100 * 900000 / 3600000 = 25.
                mEventProgress.setProgress((int) Math.floor(100L * (now.getTime() - start.getTime()) / (end.getTime() - start.getTime())));
            }
        }

        if (channel.isOmniverse()) {
            mOmniverse.setVisibility(View.VISIBLE);
        } else {
            mOmniverse.setVisibility(View.GONE);
        }
    }

    /**
     * Placeholder for a TV channel without a current event: a text, "00:00" for both times and an
     * empty bar.
     */
    private void renderUnknownChannelInfo() {
        mEventName.setText(getResources().getString(R.string.no_information_available));
        mEventStart.setText("00:00");
        mEventEnd.setText("00:00");
        mEventProgress.setProgress(0);
    }

    /**
     * Safe to call more than once, because the field is nulled after cancelling.
     */
    private void cancelChannelInfoTimer() {
        if (mChannelInfoTimer != null) {
            mChannelInfoTimer.cancel();
            mChannelInfoTimer = null;
        }
    }

    /**
     * Builds the query from whichever channel is current when the loader is created or restarted.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // select these columns
        String[] projection = {"id", "name", "img", "purchase_url"};
        Channel channel = mChannelProvider.getCurrent();
        // The channel id is offset by 100000000 before being appended to the events URI; channel
        // 42 queries id 100000042.
        final int channelEventId = channel.getId() + 100000000;

        // load the current event of this channel
        return new CursorLoader(getActivity(), ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS, channelEventId), projection, null, null, null);
    }

    /**
     * With a row, it shows the song name and image (falling back to the channel image), writes a
     * current event with the row's data, and shows the buy button when a purchase URL exists. With
     * no row, it shows the genre or the "no information" text and the channel image.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Channel channel = mChannelProvider.getCurrent();
        String logo = null;

        // Columns are read only when getCount() > 0, so moving on an empty cursor does no harm.
        cursor.moveToFirst();
        // The radio image view is shown in both branches.
        mRadioPlayer.setVisibility(View.VISIBLE);

        if (cursor.getCount() > 0) {
            String name = cursor.getString(1);
            mEventName.setText(name);

            logo = cursor.getString(2);
            if (logo == null || logo.isEmpty()) {
                logo = channel.getImageUrl();
            }
            Glide.with(getActivity()).load(logo).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    mRadioPlayer.setImageDrawable(resource);
                }
            });

            int id = cursor.getInt(0);
            Event newEvent;
            Event currentEvent = channel.getCurrentEvent();
            if (currentEvent != null) {
                // An existing event is updated in place; otherwise a new one is made from the
                // row's id and name.
                newEvent = currentEvent;
            } else {
                newEvent = new Event(id, name);
            }
            newEvent.setImageUrl(logo);
            // The start comes from Utils.getMinFromTs and the duration is fixed at 7200, in the
            // seconds unit that renderChannelInfo multiplies by 1000.
            newEvent.setStart(Utils.getMinFromTs());
            newEvent.setDuration(7200);

            String purchaseUrl = cursor.getString(3);
            newEvent.setPurchaseUrl(purchaseUrl);
            if (purchaseUrl == null || purchaseUrl.isEmpty()) {
                mBuyThisMusic.setVisibility(View.GONE);
            } else {
                mBuyThisMusic.setVisibility(View.VISIBLE);
                // Focus moves to the buy button so that key navigation lands on it once it
                // appears.
                mBuyThisMusic.requestFocus();
            }
            // Stored on the provider's current channel, so the buy button handler finds the
            // purchase URL through getCurrentEvent.
            channel.setCurrentEvent(newEvent);
        } else {
            String genre = channel.getGenre();
            if (genre == null || genre.isEmpty()) {
                mEventName.setText(getResources().getString(R.string.no_information_available));
            } else {
                mEventName.setText(genre);
            }
            logo = channel.getImageUrl();
        }
        // Loads the chosen image into the radio player; in the empty-cursor branch this is the
        // channel's own image.
        Glide.with(getActivity()).load(logo).into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                mRadioPlayer.setImageDrawable(resource);
            }
        });
    }

    /**
     * Nothing needs releasing, because onLoadFinished copies every value out of the cursor and
     * keeps no reference to it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
