/*
 * Hosts live TV, social broadcast and radio playback in one container, swapping a loading, list,
 * guide, fullscreen player or error fragment into it. Each onResume builds a new ExoPlayer,
 * registers a connectivity receiver and either reuses the channel list already held by the shared
 * ChannelProvider or downloads it. OTT channels are followed by a radio download and a sort by
 * number before launchRequestedFragment picks the screen from initialFragment and extraChannelId.
 * Fragments drive the player through the SimpleExoPlayerControl methods and the listener proxies.
 * Remote-control keys are routed first to the visible player fragment, then to the guide. onPause
 * releases the player and receiver, and onStop cancels pending requests.
 */
package com.raltatia.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelGuideRequestedListener;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnChannelSelectedListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelActivity
		extends BaseActivity
		implements OnChannelSelectedListener,
		           OnChannelGuideRequestedListener,
		           OnChannelNumberRequestedListener,
		           SimpleExoPlayerControl,
		           BandwidthMeter.EventListener
{
	/**
	 * Singleton, so a list loaded here outlives this activity and onResume can skip the download
	 * when it still holds the right kind of channels.
	 */
	private final ChannelProvider mChannelProvider = ChannelProvider.getInstance();
	/**
	 * Intent extra that names the first screen; it takes one of the three INITIAL_FRAGMENT_ codes
	 * below and defaults to the channel list.
	 */
	public static final String    INITIAL_FRAGMENT             = "INITIAL_FRAGMENT";
	public static final int       INITIAL_FRAGMENT_CHANNEL_LIST     = 0x101;
	public static final int       INITIAL_FRAGMENT_CHANNEL_GUIDE    = 0x102;
	public static final int       INITIAL_FRAGMENT_CHANNEL_PLAYER   = 0x103;
	/**
	 * Intent extra for the kind of list; only EXTRA_CHANNEL_TYPE_OTT selects OTT, and any other
	 * value, including an unknown one, selects social broadcasts.
	 */
	public static final String    EXTRA_CHANNEL_TYPE           = "channel_type";
	public static final int       EXTRA_CHANNEL_TYPE_OTT   = 0x101;
	public static final int       EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS   = 0x102;
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	private static final String TAG = ChannelActivity.class.getName();
	/**
	 * Debounce gate for channel up/down: changeChannel closes it, then a 250 ms timer or the next
	 * key release opens it again.
	 */
	private boolean mChangeChannelAllowed = true;
	private Timer        mChangeChannelTimer;
	/**
	 * Channel id and screen code that launchRequestedFragment applies; navigation updates both so
	 * a later relaunch returns to where the user was.
	 */
	private int          extraChannelId;
	private int          initialFragment;
	/**
	 * Set while the matching request is in flight, so onStop knows which request tags to cancel.
	 */
	boolean mOttChannelsLoading     = false;
	boolean mSocialBroadcasts;
	boolean mSocialBroadcastsLoading     = false;
	boolean mRadioChannelsLoading     = false;
	private Api mApi;
	private View                    mRootView;
	private boolean                 mIsCastEnabled;
	private BroadcastReceiver       mConnectivityChangeReceiver;

	private SimpleExoPlayer                                  mSimpleExoPlayer;
	private DataSource.Factory                               mMediaDataSourceFactory;
	private Handler                                          mMainHandler;
	private DefaultBandwidthMeter                            mBandwidthMeter;
	private ExoPlayerEventListenerProxy                      mExoPlayerEventListenerProxy;
	private RadioExtractorMediaSourceEventListenerProxy      mRadioExtractorMediaSourceEventListenerProxy;
	private LiveAdaptiveMediaSourceEventListenerProxy        mLiveAdaptiveMediaSourceEventListenerProxy;
	/**
	 * URL last handed to the player; onChannelSelected compares against it to avoid stopping a
	 * stream that is already playing.
	 */
	private String                                           mPreviousPlaybackUrl;

	private LoadingFragment              mLoadingFragment;
	private ChannelFullscreenFragment    mChannelFullscreenFragment;
	private ErrorFragment                mErrorFragment;

	/**
	 * Starts false, so the "connected" snackbar appears only after a disconnect has been seen.
	 */
	private boolean mIsNetworkDisconnected = false;

	/**
	 * Retry state kept here for the playback fragments; the activity itself only stores and grows
	 * these values.
	 */
	private int mVideoPlaybackErrorCounter = 0;
	private int mVideoPlaybackErrorDelay = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Dropping the saved support-fragment state stops the framework from recreating old
		// fragments; the screen is always rebuilt from the loading fragment and the channel list
		// instead.
		if (savedInstanceState != null)
		{
			savedInstanceState.remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);
		mIsCastEnabled = Utils.checkGooglePlayServices(this);
		setContentView(R.layout.activity_fragment);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mRootView = findViewById(R.id.container);

		//Instantiate fragments.
		mApi = Api.getInstance(getApplicationContext());
		// The same loading fragment is reused by loadRadioChannels, which changes its message in
		// place.
		mLoadingFragment = LoadingFragment.newInstance(getResources().getString(R.string.loading_channels_list));
		mChannelFullscreenFragment = new ChannelFullscreenFragment();

		//Load loading fragment.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, mLoadingFragment);
		transaction.commit();

		initialFragment = getIntent().getIntExtra(INITIAL_FRAGMENT, INITIAL_FRAGMENT_CHANNEL_LIST);
		extraChannelId = getIntent().getIntExtra(EXTRA_CHANNEL_ID, 0);

		int extraChannelType = getIntent().getIntExtra(EXTRA_CHANNEL_TYPE, EXTRA_CHANNEL_TYPE_OTT);
		// Example: type 0x101 gives false (OTT), while 0x102 or a missing-but-different value
		// gives true.
		mSocialBroadcasts = extraChannelType != EXTRA_CHANNEL_TYPE_OTT;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A new player is built on every resume because onPause releases the previous one.
		setupPlayer();

		mConnectivityChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Anything other than the connectivity action is logged and ignored.
				if (0 != intent.getAction().compareTo("android.net.conn.CONNECTIVITY_CHANGE")) {
					Log.e(TAG, "Unknown intent action: " + intent.getAction());
					return;

				}

				ConnectivityManager connectivityManager =
						(ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
				// Connected or connecting counts as online; the snackbar and restart only happen
				// on the transition from a recorded disconnect.
				if (null != netInfo && netInfo.isConnectedOrConnecting()) {
					Log.d(TAG, "Got network isConnected()");

					// The snackbar is shown inside the dedicated CoordinatorLayout when the layout
					// has one, otherwise on the root view.
					if (null != mRootView && true == mIsNetworkDisconnected) {
						Snackbar snackbar;
						CoordinatorLayout coordinatorLayout =
								(CoordinatorLayout) mRootView.findViewById(R.id.network_status_snackbar_container);
						if (null != coordinatorLayout) {
							snackbar = Snackbar.make(
									coordinatorLayout,
									R.string.network_connected,
									Snackbar.LENGTH_SHORT);
						} else {
							snackbar = Snackbar.make(
									mRootView,
									R.string.network_connected,
									Snackbar.LENGTH_SHORT);
						}
						// Playback restarts only after the short "connected" snackbar is
						// dismissed, giving the network a moment before the stream is prepared
						// again.
						snackbar.addCallback(new Snackbar.Callback() {
							@Override
							public void onDismissed(Snackbar snackbar, int event) {
								super.onDismissed(snackbar, event);
								ChannelActivity.this.restartPlayback();
							}
						});
						snackbar.show();
					}

					mIsNetworkDisconnected = false;
				} else {
					// States such as CONNECTING or SUSPENDED end here without changing
					// mIsNetworkDisconnected; only a full DISCONNECTED, or no network info at all,
					// goes on.
					if (null != netInfo && !(netInfo.getState().equals(NetworkInfo.State.DISCONNECTED))) {

						Log.d(TAG, "Ignoring network info state: " + netInfo.getState().toString());
						return;
					}
					// A missing extra defaults to true, so a disconnect without the extra is
					// treated as having no other network.
					boolean isDisconnectedAndNoOtherNetwork =
							intent.getBooleanExtra(
									ConnectivityManager.EXTRA_NO_CONNECTIVITY,
									true);
					if (isDisconnectedAndNoOtherNetwork) {
						Log.d(TAG, "Got network disconnect and there is no other connection available");

						// The indefinite snackbar is shown once per outage; repeated disconnect
						// broadcasts only keep the flag set.
						if (null != mRootView && false == mIsNetworkDisconnected) {
							Snackbar snackbar;
							CoordinatorLayout coordinatorLayout =
									(CoordinatorLayout) mRootView.findViewById(R.id.network_status_snackbar_container);
							if (null != coordinatorLayout) {
								snackbar = Snackbar.make(
										coordinatorLayout,
										R.string.network_disconnected,
										Snackbar.LENGTH_INDEFINITE);
							} else {
								snackbar = Snackbar.make(
										mRootView,
										R.string.network_disconnected,
										Snackbar.LENGTH_INDEFINITE);
							}
							snackbar.show();
						}

						mIsNetworkDisconnected = true;

					} else {
						Log.d(TAG, "Got network disconnect, but we still have connectivity");
						return;
					}
				}
			}
		};
		// Unregistered in onPause, so the receiver only runs while the activity is resumed.
		registerReceiver(
				mConnectivityChangeReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Paired with decrementUiCounter in onPause; if the cast manager cannot be obtained, the
		// exception is swallowed and nothing is counted.
		if (mIsCastEnabled)
		{
			try {
				VideoCastManager castManager = VideoCastManager.getInstance();
				castManager.incrementUiCounter();
			}
			catch(IllegalStateException e)
			{
			}
		}
		// The cached list is reused only if it is non-empty and of the same kind (OTT or social);
		// otherwise it is downloaded again.
		if (mChannelProvider.getSize() > 0)
		{
			if (mSocialBroadcasts == mChannelProvider.isSocialBroadcasts())
			{
				launchRequestedFragment();
			}
			else
			{
				loadChannels(mSocialBroadcasts);
			}
		}
		else
		{
			loadChannels(mSocialBroadcasts);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Releasing here sets mSimpleExoPlayer to null, which makes onChannelSelected ignore
		// selections until the next onResume.
		releasePlayer();

		if (null != mConnectivityChangeReceiver) {
			unregisterReceiver(mConnectivityChangeReceiver);
			mConnectivityChangeReceiver = null;
		}
		if (mIsCastEnabled)
		{
			try {
				VideoCastManager castManager = VideoCastManager.getInstance();
				castManager.decrementUiCounter();
			}
			catch (IllegalStateException e)
			{
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (mOttChannelsLoading)
		{
			mApi.cancelAll("Api:getOTTChannels");
		}
		if (mSocialBroadcastsLoading)
		{
			mApi.cancelAll("Api:getSocialBroadcasts");
		}
		if (mRadioChannelsLoading)
		{
			mApi.cancelAll("Api:getRadioChannels");
			// The list lacks its radios now, so onResume loads it anew.
			mChannelProvider.clear();
		}
	}

	/**
	 * Normal selections add a back stack entry so Back returns to the list or guide.
	 */
	@Override
	public void onChannelSelected(Channel channel) {
		onChannelSelected(channel, true);
	}

	@Override
	public void onChannelSelected(Channel channel, boolean addToBackstack) {
		//If channel was selected before onResume() is called, return and don't play it
		if (this.isFinishing() || null == mSimpleExoPlayer)
		{
			return;
		}

		// TV Everywhere and Sling channels are handed to Utils to launch, and nothing changes here
		// in either case.
		if(channel.isTvEverywhere())
		{
			Utils.launchTvEverywhereChannel(this, channel);
		}
		else if(channel.isSling())
		{
			Utils.launchSlingChannel(this, channel);
		}
		else
		{
			// History
			History.getInstance(this).setHistoryChannelId(channel.getId());
			mChannelProvider.setCurrent(channel);
			// The player is stopped only when Utils.isPreviousUri reports the new URL differs from
			// the one last prepared, so reselecting the playing channel keeps its stream.
			if (
				false == Utils.isPreviousUri(mPreviousPlaybackUrl, channel.getUrl())
				) {
				mSimpleExoPlayer.stop();
			}
			// Recorded so that a relaunch through launchRequestedFragment reopens the player on
			// this channel.
			initialFragment = ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER;
			extraChannelId = channel.getId();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The same tag is looked up in key handling and in restartPlayback().
			transaction.replace(R.id.container, mChannelFullscreenFragment, "channel_playback_fragment");
			// The entry is added only when the back stack is empty, so repeated selections never
			// pile up more than one entry here.
			if (addToBackstack && getSupportFragmentManager().getBackStackEntryCount() == 0) {
				transaction.addToBackStack(null);
			}
			// Allows state loss because this can run from a network callback after the activity
			// state has been saved.
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void onChannelGuideRequested() {
		Fragment channelGuideFragment = getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
		// Does nothing when the guide is already showing; otherwise it replaces the current screen
		// and can be left with Back.
		if (null == channelGuideFragment || false == channelGuideFragment.isVisible()) {
			// Marks the player, not the guide, as the screen to restore, with the current channel
			// as its id.
			initialFragment = INITIAL_FRAGMENT_CHANNEL_PLAYER;
			extraChannelId = mChannelProvider.getCurrent().getId();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.container, ChannelGuideFragment.newInstance(mSocialBroadcasts), "channel_guide_fragment");

			transaction.addToBackStack(null);

			transaction.commit();
		}
	}

	@Override
	public void onChannelNumberRequested(int channelNum) {

		// Channel lookup by the number typed on the remote; the result is used without a null
		// check.
		final Channel channel = mChannelProvider.getByNumber(channelNum);

		if (channel.isTvEverywhere())
		{
			// The external launch is delayed by 350 ms on a Timer thread, and runOnUiThread brings
			// the fragment and launch calls back onto the UI thread.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					ChannelActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mChannelFullscreenFragment.hideChannelChanger();
							Utils.launchTvEverywhereChannel(
									ChannelActivity.this,
									channel);
						}
					});
				}
			}, 350);
		} else if (channel.isSling()) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					ChannelActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mChannelFullscreenFragment.hideChannelChanger();
							Utils.launchSlingChannel(
									ChannelActivity.this,
									channel);
						}
					});
				}
			}, 350);
		} else {

			// History
			History.getInstance(this).setHistoryChannelId(channel.getId());
			mChannelProvider.setCurrent(channel);

			// For an ordinary channel the current channel is updated first, then the fullscreen
			// fragment switches to it.
			mChannelFullscreenFragment.changeChannel();
		}
	}

	@Override
	public SimpleExoPlayer getSimpleExoPlayer() {
		return  mSimpleExoPlayer;
	}

	@Override
	public String getPreviousPlaybackUrl() {
		return mPreviousPlaybackUrl;
	}

	@Override
	public void playLiveStream(String url, boolean resetState)
	{
		// Recorded before prepare so onChannelSelected can recognise this URL later.
		mPreviousPlaybackUrl = url;

		MediaSource videoSource = new HlsMediaSource(
				Uri.parse(url),
				mMediaDataSourceFactory,
				mMainHandler,
				mLiveAdaptiveMediaSourceEventListenerProxy);
		// HLS source for live channels; the position is always reset, and resetState lets the
		// caller choose whether the playlist and track state are cleared too.
		mSimpleExoPlayer.prepare(videoSource, true, resetState);
	}

	@Override
	public void playRadioStream(String url)
	{
		mPreviousPlaybackUrl = url;

		// Radio streams use a plain extractor source with the default extractors and report events
		// through the radio proxy.
		MediaSource videoSource = new ExtractorMediaSource(
				Uri.parse(url),
				mMediaDataSourceFactory,
				new DefaultExtractorsFactory(),
				mMainHandler,
				mRadioExtractorMediaSourceEventListenerProxy);
		mSimpleExoPlayer.prepare(videoSource);
	}

	@Override
	public void setExoPlayerEventListener(Player.EventListener listener)
	{
		mExoPlayerEventListenerProxy.setEventListener(listener);
	}

	@Override
	public void setAdaptiveMediaSourceEventListener(AdaptiveMediaSourceEventListener listener)
	{
		mLiveAdaptiveMediaSourceEventListenerProxy.setEventListener(listener);
	}

	@Override
	public void setExtractorMediaSourceEventListener(ExtractorMediaSource.EventListener listener)
	{
		mRadioExtractorMediaSourceEventListenerProxy.setEventListener(listener);
	}

	@Override
	public void cancelMediaSourceEventListeners()
	{
		// Clearing both delegates leaves the proxies attached to the sources but stops any more
		// events from reaching the old listener.
		mRadioExtractorMediaSourceEventListenerProxy.setEventListener(null);
		mLiveAdaptiveMediaSourceEventListenerProxy.setEventListener(null);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing any key opens the channel-change gate at once, so the 250 ms timer only limits
		// changes while a key is held down.
		mChangeChannelAllowed = true;
		Fragment channelPlaybackFragment = getSupportFragmentManager().findFragmentByTag("channel_playback_fragment");
		if (null != channelPlaybackFragment && channelPlaybackFragment.isVisible()) {
			//Start playback of the channel chosen while the key was held
			switch (keyCode) {
				case KeyEvent.KEYCODE_PAGE_UP:
				case KeyEvent.KEYCODE_PAGE_DOWN:
				case KeyEvent.KEYCODE_CHANNEL_UP:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_CHANNEL_DOWN:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// Key presses only move the current channel and show its info; the stream
					// itself changes here, when the key is released.
					mChannelFullscreenFragment.changeChannel();
					break;
				default:
					break;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Return value is true when a fragment handled the key, or whatever the base class returns
		// for keys none of them handled.
		Log.d(TAG, event.toString());
		boolean isConsumed = false;
		switch(keyCode) {
			case KeyEvent.KEYCODE_GUIDE:
			case KeyEvent.KEYCODE_BUTTON_7:
				//Display Channel Guide
				if (0 < mChannelProvider.getSize()) {
					Fragment channelGuideFragment = getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
					// Guide key toggles: when the guide is hidden it is shown, and when it was
					// already visible the current channel is selected again, which returns to the
					// player.
					if (null == channelGuideFragment || false == channelGuideFragment.isVisible()) {
						initialFragment = INITIAL_FRAGMENT_CHANNEL_GUIDE;
						extraChannelId = mChannelProvider.getCurrent().getId();

						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.container, ChannelGuideFragment.newInstance(mSocialBroadcasts), "channel_guide_fragment");
						transaction.commit();
					}
					if (null != channelGuideFragment && channelGuideFragment.isVisible()) {
						onChannelSelected(mChannelProvider.getCurrent());
					}
					isConsumed = true;
					break;
				}
				//No channels yet, handle it like any other key
			default:
				//Handle keys within the playback fragment first
				ChannelFullscreenFragment channelPlaybackFragment = (ChannelFullscreenFragment) getSupportFragmentManager().findFragmentByTag("channel_playback_fragment");
				if (null != channelPlaybackFragment && channelPlaybackFragment.isVisible()) {
					// When the fragment reports that this key was used up by its timeout handling,
					// nothing else is done with it.
					boolean isPlayerTimeoutConsumed = channelPlaybackFragment.setupPlayerTimeout();
					if (isPlayerTimeoutConsumed) {
						isConsumed = true;
						break;
					}
					switch (keyCode) {
						case KeyEvent.KEYCODE_0:
							isConsumed = true;
							mChannelFullscreenFragment.handleDigit(0);
							break;
						case KeyEvent.KEYCODE_1:
							isConsumed = true;
							mChannelFullscreenFragment.handleDigit(1);
							break;
						case KeyEvent.KEYCODE_2:
							isConsumed = true;
							mChannelFullscreenFragment.handleDigit(2);
							break;
						case KeyEvent.KEYCODE_3:
							isConsumed = true;
							mChannelFullscreenFragment.handleDigit(3);
							break;
						case KeyEvent.KEYCODE_4:
							isConsumed = true;
							mChannelFullscreenFragment.handleDigit(4);
							break;
						case KeyEvent.KEYCODE_5:
							isConsumed = true;
							mChannelFullscreenFragment.handleDigit(5);
							break;
						case KeyEvent.KEYCODE_6:
							isConsumed = true;
							mChannelFullscreenFragment.handleDigit(6);
							break;
						case KeyEvent.KEYCODE_7:
							isConsumed = true;
							mChannelFullscreenFragment.handleDigit(7);
							break;
						case KeyEvent.KEYCODE_8:
							isConsumed = true;
							mChannelFullscreenFragment.handleDigit(8);
							break;
						case KeyEvent.KEYCODE_9:
							isConsumed = true;
							mChannelFullscreenFragment.handleDigit(9);
							break;
						case KeyEvent.KEYCODE_DPAD_UP:
						case KeyEvent.KEYCODE_PAGE_UP:
						case KeyEvent.KEYCODE_CHANNEL_UP:
							// next() and previous() move the provider's current position; an
							// external channel is launched at once, while an ordinary one only
							// becomes current through the debounced changeChannel.
							Channel channelUp = mChannelProvider.next();
							if (channelUp.isTvEverywhere()) {
								Utils.launchTvEverywhereChannel(this, channelUp);
							} else if (channelUp.isSling()) {
								Utils.launchSlingChannel(this, channelUp);
							} else {
								//Set channel
								changeChannel(channelUp);
							}
							isConsumed = true;
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:
						case KeyEvent.KEYCODE_PAGE_DOWN:
						case KeyEvent.KEYCODE_CHANNEL_DOWN:
							Channel channelDown = mChannelProvider.previous();
							if (channelDown.isTvEverywhere()) {
								Utils.launchTvEverywhereChannel(this, channelDown);
							} else if (channelDown.isSling()) {
								Utils.launchSlingChannel(this, channelDown);
							} else {
								changeChannel(channelDown);
							}
							isConsumed = true;
							break;
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_NOTIFICATION:
							mChannelFullscreenFragment.showChannelInfo();
							isConsumed = true;
							break;
						default:
							break;
					}
					// A key consumed by the player stops here; an unhandled one goes on to the
					// guide check and then to the base class.
					if (isConsumed) {
						break;
					}
				}
				// Player and guide share the container, so normally only one of these blocks finds
				// a visible fragment.
				ChannelGuideFragment channelGuideFragment = (ChannelGuideFragment) getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
				if (null != channelGuideFragment && channelGuideFragment.isVisible()) {
					boolean isPlayerTimeoutConsumed = channelGuideFragment.setupPlayerTimeout();
					if (isPlayerTimeoutConsumed) {
						isConsumed = true;
						break;
					}
					switch (keyCode) {
						case KeyEvent.KEYCODE_0:
							isConsumed = true;
							channelGuideFragment.handleDigit(0);
							break;
						case KeyEvent.KEYCODE_1:
							isConsumed = true;
							channelGuideFragment.handleDigit(1);
							break;
						case KeyEvent.KEYCODE_2:
							isConsumed = true;
							channelGuideFragment.handleDigit(2);
							break;
						case KeyEvent.KEYCODE_3:
							isConsumed = true;
							channelGuideFragment.handleDigit(3);
							break;
						case KeyEvent.KEYCODE_4:
							isConsumed = true;
							channelGuideFragment.handleDigit(4);
							break;
						case KeyEvent.KEYCODE_5:
							isConsumed = true;
							channelGuideFragment.handleDigit(5);
							break;
						case KeyEvent.KEYCODE_6:
							isConsumed = true;
							channelGuideFragment.handleDigit(6);
							break;
						case KeyEvent.KEYCODE_7:
							isConsumed = true;
							channelGuideFragment.handleDigit(7);
							break;
						case KeyEvent.KEYCODE_8:
							isConsumed = true;
							channelGuideFragment.handleDigit(8);
							break;
						case KeyEvent.KEYCODE_9:
							isConsumed = true;
							channelGuideFragment.handleDigit(9);
							break;
						// In the guide, page keys scroll a page of channels rather than changing
						// the channel as they do in the player.
						case KeyEvent.KEYCODE_PAGE_UP:
							isConsumed = true;
							channelGuideFragment.moveChannelPageUp();
							break;
						case KeyEvent.KEYCODE_PAGE_DOWN:
							isConsumed = true;
							channelGuideFragment.moveChannelPageDown();
							break;
						default:
							break;
					}
				}
				if (!isConsumed) {
					isConsumed = super.onKeyDown(keyCode, event);
				}
				break;
		}
		return isConsumed;
	}

	@Override
	public void onBackPressed()
	{
		try {
			Fragment channelGuideFragment = getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
			if (null != channelGuideFragment && channelGuideFragment.isVisible()) {
				// Back first closes an open popup in the guide; only when closePopup returns false
				// does the normal back navigation run.
				if (!((ChannelGuideFragment) channelGuideFragment).closePopup()) {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		}
		catch (IllegalStateException e)
		{
			// An IllegalStateException from the fragment machinery is logged instead of ending the
			// activity.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void setupPlayer() {
		// 1. Create a default track selector.
		mMainHandler = new Handler();
		// The meter reports samples on the main thread to this activity's onBandwidthSample and
		// also feeds adaptive track selection.
		mBandwidthMeter = new DefaultBandwidthMeter(mMainHandler, this);
		TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(mBandwidthMeter);
		TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
		// 2. Create a default load control.
		LoadControl loadControl = new DefaultLoadControl();
		// 3. Create the player
		mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector, loadControl);
		String userAgent = Util.getUserAgent(this, getString(R.string.app_name));
		// The same meter is passed to the data sources so that downloaded bytes count toward the
		// bandwidth estimate.
		mMediaDataSourceFactory = new DefaultDataSourceFactory(this, mBandwidthMeter, new DefaultHttpDataSourceFactory(userAgent, mBandwidthMeter));
		// Proxies start with no delegate; since every resume creates new ones, fragments must set
		// their listeners again after onResume.
		mExoPlayerEventListenerProxy = new ExoPlayerEventListenerProxy(null);
		mSimpleExoPlayer.addListener(mExoPlayerEventListenerProxy);
		mLiveAdaptiveMediaSourceEventListenerProxy = new LiveAdaptiveMediaSourceEventListenerProxy(null);
		mRadioExtractorMediaSourceEventListenerProxy = new RadioExtractorMediaSourceEventListenerProxy(null);

		// The player starts as soon as a source is prepared, with no separate play call.
		mSimpleExoPlayer.setPlayWhenReady(true);
	}

	private void releasePlayer() {
		if (mSimpleExoPlayer != null) {
			mSimpleExoPlayer.release();
			mSimpleExoPlayer = null;
		}
	}

	/**
	 * While the gate is closed, extra key repeats are dropped; a change made inside the window is
	 * not queued.
	 */
	private void changeChannel(Channel channel) {
		if (mChangeChannelAllowed) {
			// History
			History.getInstance(this).setHistoryChannelId(channel.getId());
			mChannelProvider.setCurrent(channel);

			// Only the on-screen info changes here; playback switches in onKeyUp.
			mChannelFullscreenFragment.showChannelInfo(true);
			mChangeChannelAllowed = false;

			// Any earlier timer is cancelled so that only the newest one reopens the gate.
			if (mChangeChannelTimer != null) {
				mChangeChannelTimer.cancel();
				mChangeChannelTimer = null;
			}
			mChangeChannelTimer = new Timer();
			mChangeChannelTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mChangeChannelAllowed = true;
				}
			}, 250);
		}
	}

	/**
	 * One ErrorFragment is kept and retitled, so every error reuses the same instance.
	 */
	private ErrorFragment getErrorFragment(String errorTitle, CharSequence errorMessage) {
		if (null == mErrorFragment) {
			mErrorFragment = ErrorFragment.newInstance(errorTitle, errorMessage);
		} else {
			mErrorFragment.setTitle(errorTitle);
			mErrorFragment.setMessage(errorMessage);
		}
		return mErrorFragment;
	}

	private void showErrorFragment(ErrorFragment errorFragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, errorFragment);
		transaction.commit();
		// Runs the replace right away so the fragment is attached before the caller calls
		// setButtonDefaultAction on it.
		fragmentManager.executePendingTransactions();
	}

	private void loadChannels(final boolean socialBroadcasts) {
		// Clearing first means channels from the previous kind never mix with the new download.
		mChannelProvider.clear();

		if (socialBroadcasts)
		{
			mSocialBroadcastsLoading = true;
		}
		else
		{
			mOttChannelsLoading = true;
		}

		mApi.getChannels(socialBroadcasts, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (socialBroadcasts)
				{
					mSocialBroadcastsLoading = false;
				}
				else
				{
					mOttChannelsLoading = false;
				}
				Map<String, ArrayList<Channel>> categories = mChannelProvider.getCategories();
				try {
					// Only status 200 is parsed; any other status shows "status. title" as the
					// title and reason as the message, e.g. status 503 with title Busy gives "503.
					// Busy".
					if (response.getInt("status") == 200) {
						//Do not parse genre stuff
						mChannelProvider.setSocialBroadcasts(socialBroadcasts);
						JSONArray jsonChannels = response.getJSONArray("channels");
						for (int i = 0; i < jsonChannels.length(); i++) {
							JSONObject jsonChannel = jsonChannels.getJSONObject(i);
							String category = jsonChannel.getJSONObject("category").getString("name");

							int channelNumber;
							try {
								// If stb_number is missing or not an integer, the id serves as the
								// channel number, e.g. id 42 becomes channel 42.
								channelNumber = jsonChannel.getInt("stb_number");
							} catch (org.json.JSONException e) {
								channelNumber = jsonChannel.getInt("id");
							}

							Channel channel = new Channel(channelNumber, jsonChannel.getString("name"));
							channel.setId(jsonChannel.getInt("id"));
							channel.setImageUrl(jsonChannel.getJSONObject("img").getString("medium"));

							// Only the two listed channel_type values set a flag; other types and
							// missing keys leave the Channel defaults as they are.
							if ( jsonChannel.has("channel_type") ) {
								String channelType = jsonChannel.getString("channel_type");

								if ( channelType.equals("tveverywhere_channel") ) {
									channel.setIsTvEverywhere(true);

									if ( jsonChannel.has("tve_url") ) {
										channel.setTveUrl(jsonChannel.getString("tve_url"));
									}

									if ( jsonChannel.has("tve_program_id") ) {
										channel.setTveProgramId(jsonChannel.getString("tve_program_id"));
									}

								} else if(channelType.equals("sling_channel")) {
									channel.setIsSling(true);

								}

							}

							if ( jsonChannel.has("is_hd") ) {
								channel.setIsHd(jsonChannel.getBoolean("is_hd"));
							}

							if ( jsonChannel.has("is_adult") ) {
								channel.setIsAdult(jsonChannel.getBoolean("is_adult"));
							}

							if ( jsonChannel.has("is_catchup_tv") ) {
								channel.setIsCatchUpTv(jsonChannel.getBoolean("is_catchup_tv"));
							}

							if ( jsonChannel.has("is_premium") ) {
								channel.setIsPremium(jsonChannel.getBoolean("is_premium"));
							}

							if ( jsonChannel.has("is_omniverse") ) {
								channel.setOmniverse(jsonChannel.getBoolean("is_omniverse"));
							}

							if ( jsonChannel.has("dvr") ) {
								channel.setDvr(jsonChannel.getBoolean("dvr"));
							}

							// Each channel goes both into the flat provider list and into the list
							// for its category name, which is created on first use.
							mChannelProvider.add(channel);

							ArrayList<Channel> categoryChannels = categories.get(category);

							if (categoryChannels == null)
							{
								categoryChannels = new ArrayList<Channel>();
								categoryChannels.add(channel);

								categories.put(category, categoryChannels);
							}
							else
							{
								categoryChannels.add(channel);
							}
						}
					} else {
						ErrorFragment errorFragment = getErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
						showErrorFragment(errorFragment);
						errorFragment.setButtonDefaultAction();
						return;
					}
				} catch (JSONException e) {
					Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
					ErrorFragment errorFragment = getErrorFragment(ChannelActivity.this.getResources().getString(R.string.json_error_title), ChannelActivity.this.getResources().getString(R.string.json_error_message));
					showErrorFragment(errorFragment);
					errorFragment.setButtonDefaultAction();
					return;
				}

				// Social broadcasts are complete after one request; OTT channels go on to load
				// radios before any screen is shown.
				if (mSocialBroadcasts)
				{
					launchRequestedFragment();
				}
				else
				{
					loadRadioChannels();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or HTTP failures show the communication error; the loading flag is not
				// reset on this path.
				Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
				ErrorFragment errorFragment = getErrorFragment(ChannelActivity.this.getResources().getString(R.string.communication_error_title), ChannelActivity.this.getResources().getString(R.string.communication_error_details));
				showErrorFragment(errorFragment);
				errorFragment.setButtonDefaultAction();
			}
		});
	}

	private void loadRadioChannels() {
		mRadioChannelsLoading = true;

		// The loading fragment created in onCreate is still on screen here, so only its text
		// changes.
		mLoadingFragment.setMessage(getResources().getString(R.string.loading_radio_channels_list));

		mApi.getRadioChannels(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mRadioChannelsLoading = false;

				Map<String, ArrayList<Channel>> genres = mChannelProvider.getGenres();
				try {
					if (response.getInt("status") == 200) {
						JSONArray jsonRadios = response.getJSONArray("radios");
						for (int i = 0; i < jsonRadios.length(); i++) {
							JSONObject jsonRadio = jsonRadios.getJSONObject(i);
							String genre = jsonRadio.getJSONObject("genre").getString("name");

							int channelNumber;
							try {
								channelNumber = jsonRadio.getInt("stb_number");
							} catch (org.json.JSONException e) {
								channelNumber = jsonRadio.getInt("id");
							}

							Channel channel = new Channel(channelNumber, jsonRadio.getString("name"));
							// Radios join the same provider list as TV channels but are flagged
							// and grouped by genre rather than category.
							channel.setIsRadio(true);
							channel.setId(jsonRadio.getInt("id"));
							// Radio entries use the large image, whereas TV channels use the
							// medium one.
							channel.setImageUrl(jsonRadio.getJSONObject("img").getString("large"));
							channel.setGenre(genre);

							mChannelProvider.add(channel);

							ArrayList<Channel> genreChannels = genres.get(genre);

							if (genreChannels == null)
							{
								genreChannels = new ArrayList<Channel>();
								genreChannels.add(channel);

								genres.put(genre, genreChannels);
							}
							else
							{
								genreChannels.add(channel);
							}

						}
					} else {
						ErrorFragment errorFragment = getErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
						showErrorFragment(errorFragment);
						errorFragment.setButtonDefaultAction();
						return;
					}
				} catch (JSONException e) {
					Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
					ErrorFragment errorFragment = getErrorFragment(ChannelActivity.this.getResources().getString(R.string.json_error_title), ChannelActivity.this.getResources().getString(R.string.json_error_message));
					showErrorFragment(errorFragment);
					errorFragment.setButtonDefaultAction();
					return;
				}

				// Sorts ascending by channel number once radios are merged in, e.g. numbers 5, 2,
				// 9 become 2, 5, 9.
				List<Channel> channels = mChannelProvider.getChannels();
				Collections.sort(channels, new Comparator<Channel>() {
					@Override
					public int compare(Channel ch1, Channel ch2) {
						return ch1.getNumber() - ch2.getNumber();
					}
				});

				launchRequestedFragment();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
				ErrorFragment errorFragment = getErrorFragment
						(ChannelActivity.this.getResources().getString(R.string.communication_error_title), ChannelActivity.this.getResources().getString(R.string.communication_error_details));
				showErrorFragment(errorFragment);
				errorFragment.setButtonDefaultAction();
			}
		});
	}

	private void launchRequestedFragment() {
		// An empty list shows an error that names the kind of list, with an empty message, instead
		// of any channel screen.
		if (ChannelProvider.getInstance().getSize() == 0)
		{
			String errorMessage;

			if (mSocialBroadcasts)
			{
				errorMessage = getString(R.string.no_social_broadcasts_available);
			}
			else
			{
				errorMessage = getString(R.string.no_ott_channels_available);
			}
			ErrorFragment errorFragment = getErrorFragment(errorMessage, "");
			showErrorFragment(errorFragment);
			errorFragment.setButtonDefaultAction();
		}
		else
		{
			// The channel from history becomes current first; an unknown id is logged and the
			// current channel is left as the provider had it.
			int currentHistoryChannelId = History.getInstance(this).getHistoryChannelId();
			if (currentHistoryChannelId > 0) {
				try {
					ChannelProvider.getInstance().setCurrentById(currentHistoryChannelId);
				} catch (IndexOutOfBoundsException e) {
					Log.e(TAG, "Could not set previously stored channel ID " + currentHistoryChannelId + ", defaulting to first channel");
				}
			}

			// Any value other than the three codes shows nothing new, leaving the loading fragment
			// on screen.
			switch (initialFragment) {
				case ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST: {
					ChannelListFragment channelListFragment = ChannelListFragment.newInstance(mSocialBroadcasts);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.container, channelListFragment);
					transaction.commitAllowingStateLoss();
					break;
				}
				case ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE: {
					// An id of 0, the default when the extra is absent, keeps the history choice;
					// a positive id overrides it.
					if (0 < extraChannelId) {
						try {
							ChannelProvider.getInstance().setCurrentById(extraChannelId);
						} catch (IndexOutOfBoundsException e) {
							Log.e(TAG, "Could not set initial channel ID " + extraChannelId + ", defaulting to first channel");
						}
					}
					ChannelGuideFragment channelGuideFragment = ChannelGuideFragment.newInstance(mSocialBroadcasts);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.container, channelGuideFragment, "channel_guide_fragment");
					transaction.commitAllowingStateLoss();
					break;
				}
				case ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER: {
					if (0 < extraChannelId) {
						try {
							ChannelProvider.getInstance().setCurrentById(extraChannelId);
						} catch (IndexOutOfBoundsException e) {
							Log.e(TAG, "Could not set initial channel ID " + extraChannelId + ", defaulting to first channel");
						}
					}
					Channel currentChannel = ChannelProvider.getInstance().getCurrent();
					// No back stack entry is added, so Back from a player opened this way leaves
					// the activity.
					onChannelSelected(currentChannel, false);
					break;
				}
			}
		}
	}

	@Override
	public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
		// Samples are only logged, and only when debug logging is enabled for that tag.
		if (Log.isLoggable(MyApplication.TAG_HLS_ADAPTIVE_STREAMING, Log.DEBUG)) {
			Log.d(MyApplication.TAG_HLS_ADAPTIVE_STREAMING, "onBandwidthSample: elapsedMs = " + elapsedMs + ", bytes = " + bytes + ", bitrate: " + bitrate);
		}
	}

	/**
	 * Restarts whichever of player or guide is visible; with neither visible, a reconnect changes
	 * nothing.
	 */
	private void restartPlayback() {
		ChannelFullscreenFragment channelPlaybackFragment = (ChannelFullscreenFragment)
				getSupportFragmentManager().
						findFragmentByTag("channel_playback_fragment");
		if (null != channelPlaybackFragment && channelPlaybackFragment.isVisible()) {
			channelPlaybackFragment.changeChannel();

		} else {

			ChannelGuideFragment channelGuideFragment = (ChannelGuideFragment) getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
			if (null != channelGuideFragment && channelGuideFragment.isVisible()) {
				channelGuideFragment.changeChannel();
			}

		}
	}

	public boolean isNetworkDisconnected() {
		return mIsNetworkDisconnected;
	}

	public int getVideoPlaybackErrorCounter() {
		return mVideoPlaybackErrorCounter;
	}

	public void setVideoPlaybackErrorCounter(int videoPlaybackErrorCounter) {
		this.mVideoPlaybackErrorCounter = videoPlaybackErrorCounter;
	}

	/**
	 * Counter for the playback fragments' retry logic; only they read and reset it.
	 */
	public void incrementVideoPlaybackErrorCounter() {

		++mVideoPlaybackErrorCounter;
	}

	public int getVideoPlaybackErrorDelay() {
		return mVideoPlaybackErrorDelay;
	}

	public void setVideoPlaybackErrorDelay(int videoPlaybackErrorDelay) {
		this.mVideoPlaybackErrorDelay = videoPlaybackErrorDelay;
	}

	public void incrementVideoPlaybackErrorDelay() {

		//Grow the delay by half of its current value
		mVideoPlaybackErrorDelay *= 1.5;
	}

	/**
	 * Single callback with no arguments for reporting that a load has finished.
	 */
	public interface OnLoadCompleteListener
	{
		void onLoaded();
	}
}
