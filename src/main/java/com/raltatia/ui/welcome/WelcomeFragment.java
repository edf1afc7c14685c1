/*
 * Drives the home screen, which has a horizontal main menu, a rotating recommendation card with a
 * cover image, and a weather strip. onStart builds the menu, which stays empty until application
 * settings arrive, then starts recommendation rotation, then resolves the location before
 * restarting the weather loader. onResume and onPause register the weather-synced receiver, stop
 * the rotation timer and cancel image loads. Menu items and recommendation buttons turn a target
 * string into an activity and usually pass an id as an extra. Asynchronous callbacks share
 * mWelcomeActivity, which is null after detach, and the location response and timer task check it
 * before acting.
 */
package com.raltatia.ui.welcome;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.raltatia.ui.R;
import com.raltatia.ui.account.AccountActivity;
import com.raltatia.ui.activity.LoginActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.Recommendations;
import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnApplicationSettingsRetrieved;
import com.raltatia.ui.listener.OnSwipeTouchListener;
import com.raltatia.ui.model.Recommendation;
import com.raltatia.ui.speedtest.SpeedTestActivity;
import com.raltatia.ui.video.CategoryListingActivity;
import com.raltatia.ui.video.NetworkListingActivity;
import com.raltatia.ui.video.NetworksActivity;
import com.raltatia.ui.video.TopLevelCategoriesActivity;
import com.raltatia.ui.video.VideoPlaybackActivity;
import com.raltatia.ui.weather.WeatherContract;
import com.raltatia.ui.weather.WeatherSyncAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cursor loader callbacks supply the single weather row; loader id 0 is the only one used,
 * restarted by initWeather and by the weather-synced broadcast.
 */
public class WelcomeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = WelcomeFragment.class.getName();

	/**
	 * Takes no arguments; every piece of state is built in lifecycle callbacks once the fragment
	 * is attached to a WelcomeActivity.
	 */
	public static WelcomeFragment newInstance() {
		return new WelcomeFragment();
	}

	/**
	 * Set in onStart; the settings callback in initMainMenu and updateWeatherLocation both use it,
	 * so neither may run before onStart.
	 */
	private Api mApi;
	private MainMenuAdapter mAdapter;
	/**
	 * Replaced on every onStart by initMainMenu and handed null in onStop.
	 */
	private MainMenuSnapHelper mMainMenuSnapHelper;
	/**
	 * Glide request manager bound to this fragment, created in initRecommendations;
	 * renderRecommendation depends on it, so nothing can be rendered before onStart.
	 */
	private RequestManager mGlide;
	/**
	 * Menu item view last selected in touch mode; the click listener shrinks it back when another
	 * item is clicked and then points this at the new one.
	 */
	private View mPreviousMenuItem;
	/**
	 * Host activity, set in onAttach and cleared in onDetach, used for intents, preferences and
	 * the application object.
	 */
	private WelcomeActivity mWelcomeActivity;

	private ImageView mCoverImage;
	private FrameLayout mArrowLeft;
	private FrameLayout mArrowRight;
	private RecyclerView mMainMenu;
	private LinearLayout mRecommendation;
	private LinearLayout mRecommendationButton;
	private TextView mRecommendationTextLarge;
	private TextView mRecommendationTextSmall;
	private ImageView mRecommendationTextIcon;

	private TextView mWeatherIcon;
	private TextView mHighTempView;
	private View mWeatherDelimiter;
	private TextView mLocationView;
	/**
	 * Drives periodic recommendation rotation; cancelled in onPause and replaced before each
	 * schedule, because a cancelled Timer throws on any new schedule call.
	 */
	private Timer mRecommendationsTimer;

	/**
	 * Projection for the weather query; its order fixes the COL_ indexes below, so moving or
	 * adding a column means renumbering them.
	 */
	private static final String[] WEATHER_DETAIL_COLUMNS = {
		"max",
		"weather_id",
		"city_name",
		"country_code"
	};

	private static final int COL_WEATHER_MAX_TEMP = 0;
	private static final int COL_WEATHER_CONDITION_ID = 1;
	private static final int COL_LOCATION_CITY_NAME = 2;
	private static final int COL_LOCATION_COUNTRY_CODE = 3;

	/**
	 * Restarts loader 0 on the weather-synced local broadcast so onCreateLoader queries again with
	 * the current cached location and time; it only receives between onResume and onPause.
	 */
	private BroadcastReceiver mWeatherChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			getLoaderManager().restartLoader(0, null, WelcomeFragment.this);
		}

	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof WelcomeActivity) {
			this.mWelcomeActivity = (WelcomeActivity) context;
		} else {
			throw new RuntimeException(context.toString() + " must be an instance of WelcomeActivity");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_welcome, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {

			public boolean onSwipeLeft() {
				boolean result = true;
				MyApplication app = (MyApplication) mWelcomeActivity.getApplication();
				// The true argument is passed as is; a non-null result is drawn at once with the
				// card animation, while null hands the swipe to the base listener's own result.
				final Recommendation recommendation = app.getRecommendations().getNext(true);
				if (recommendation != null) {
					WelcomeFragment.this.renderRecommendation(recommendation);
				} else {
					result = super.onSwipeLeft();
				}
				return result;
			}

			public boolean onSwipeRight() {
				boolean result = true;
				MyApplication app = (MyApplication) mWelcomeActivity.getApplication();
				final Recommendation recommendation = app.getRecommendations().getPrevious(true);
				if (recommendation != null) {
					WelcomeFragment.this.renderRecommendation(recommendation);
				} else {
					result = super.onSwipeRight();
				}
				return result;
			}

		});
		mCoverImage = (ImageView) view.findViewById(R.id.cover_image);
		mArrowLeft = (FrameLayout) view.findViewById(R.id.arrow_left);
		mArrowRight = (FrameLayout) view.findViewById(R.id.arrow_right);
		mMainMenu = (RecyclerView) view.findViewById(R.id.main_menu);
		// Menu contents arrive later from settings, so size is not fixed; with saving off, a
		// recreated view keeps no scroll position, and initMainMenu rebuilds the list from empty
		// anyway.
		mMainMenu.setHasFixedSize(false);
		mMainMenu.setSaveEnabled(false);
		// Spacing comes from the main_menu_item_padding dimension and is added once per view here,
		// not on every onStart.
		mMainMenu.addItemDecoration(new MainMenuItemDecoration(
			(int) getResources().getDimension(R.dimen.main_menu_item_padding)));
		mRecommendation = (LinearLayout) view.findViewById(R.id.recommendation);
		mRecommendationTextLarge = (TextView) view.findViewById(R.id.recommendation_text_large);
		mRecommendationTextSmall = (TextView) view.findViewById(R.id.recommendation_text_small);
		mRecommendationTextIcon = (ImageView) view.findViewById(R.id.recommendation_text_icon);
		mRecommendationButton = (LinearLayout) view.findViewById(R.id.recommendation_button);
		mWeatherIcon = (TextView) view.findViewById(R.id.weather_icon);
		mHighTempView = (TextView) view.findViewById(R.id.weather_high_temp);
		mWeatherDelimiter = view.findViewById(R.id.weather_delimiter);
		mLocationView = (TextView) view.findViewById(R.id.weather_location);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Order matters: mApi must exist before the menu's settings callback checks login state
		// and before initWeather may request a location.
		final Context context = this.mWelcomeActivity.getApplicationContext();
		this.mApi = Api.getInstance(context);
		initMainMenu();
		initRecommendations();
		initWeather();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Register the weather changed receiver
		LocalBroadcastManager.getInstance(mWelcomeActivity).registerReceiver(
			mWeatherChangedReceiver, new IntentFilter("com.raltatia.ui.service.WEATHER_SYNCED"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregister the weather changed receiver
		LocalBroadcastManager.getInstance(mWelcomeActivity).unregisterReceiver(mWeatherChangedReceiver);
		if (mRecommendationsTimer != null) {
			mRecommendationsTimer.cancel();
		}
		// Cancels pending Glide loads into both image views so nothing arrives while paused; the
		// next rendered recommendation loads them again.
		Glide.clear(mCoverImage);
		Glide.clear(mRecommendationTextIcon);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hands null to the helper built by initMainMenu; onStart builds and attaches a new one
		// each time.
		if (mMainMenuSnapHelper != null) {
			mMainMenuSnapHelper.attachToRecyclerView(null);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the timer task and the location response, which both check for null, stop
		// acting on a detached activity.
		mWelcomeActivity = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final String locationQuery = Utils.getCachedLocation(mWelcomeActivity);
		return new CursorLoader(
			mWelcomeActivity,
			WeatherContract.WeatherEntry.buildWeatherLocationWithDate(locationQuery, System.currentTimeMillis()),
			WEATHER_DETAIL_COLUMNS,
			null,
			null,
			null
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null or empty cursor means no forecast for the location yet; then only the cached
		// location text is shown, in its stored form such as "Paris,FR".
		if (data != null && data.moveToFirst()) {
			// Read weather condition ID from cursor
			int weatherId = data.getInt(COL_WEATHER_CONDITION_ID);
			String weatherIcon = getWeatherIcon(weatherId);
			mWeatherIcon.setText(weatherIcon);
			mWeatherIcon.setVisibility(View.VISIBLE);
			// Read high temperature from cursor
			double high = data.getDouble(COL_WEATHER_MAX_TEMP);
			String highString = Utils.formatTemperature(mWelcomeActivity, high);
			mHighTempView.setText(highString);
			mHighTempView.setVisibility(View.VISIBLE);
			mWeatherDelimiter.setVisibility(View.VISIBLE);
			// Builds "city, code" from the cursor, e.g. "Paris" and "FR" give "Paris, FR", with a
			// space the cached form lacks.
			String location = data.getString(COL_LOCATION_CITY_NAME) + ", " +
				data.getString(COL_LOCATION_COUNTRY_CODE);
			mLocationView.setText(location);
			mLocationView.setVisibility(View.VISIBLE);
		} else {
			// Icon, temperature and delimiter are not hidden here; they keep whatever state they
			// had and are only ever made visible by a row.
			String location = Utils.getCachedLocation(mWelcomeActivity);
			if (location != null && !location.isEmpty()) {
				mLocationView.setText(location);
				mLocationView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private void initMainMenu() {
		// The snap listener does nothing; the helper is built with false and attached before the
		// layout manager is set.
		this.mMainMenuSnapHelper = new MainMenuSnapHelper(false, new MainMenuSnapHelper.SnapListener() {

			@Override
			public void onSnap(int position) {
			}

		});
		this.mMainMenuSnapHelper.attachToRecyclerView(mMainMenu);
		// Shows the left arrow unless item 0 is completely visible and the right arrow unless the
		// last item is; with one span each array holds one position.
		mMainMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int[] firstVisiblePositions = new int[] {-1};
				firstVisiblePositions =
					((StaggeredGridLayoutManager) recyclerView.getLayoutManager())
						.findFirstCompletelyVisibleItemPositions(firstVisiblePositions);
				// With 6 items and items 3 to 5 fully shown, first is 3, so the left arrow shows.
				// When no item is fully visible the layout manager reports -1, which never equals
				// 0.
				if (firstVisiblePositions[0] == 0) {
					mArrowLeft.setVisibility(View.INVISIBLE);
				} else {
					mArrowLeft.setVisibility(View.VISIBLE);
				}
				int[] lastVisiblePositions = new int[] {-1};
				lastVisiblePositions =
					((StaggeredGridLayoutManager) recyclerView.getLayoutManager())
						.findLastCompletelyVisibleItemPositions(lastVisiblePositions);
				int total = recyclerView.getAdapter().getItemCount();
				// Continuing the example, last is 5, which equals total - 1, so the right arrow
				// hides; an empty menu reports -1 against total - 1 of -1 and also hides it.
				if (lastVisiblePositions[0] == total - 1) {
					mArrowRight.setVisibility(View.INVISIBLE);
				} else {
					mArrowRight.setVisibility(View.VISIBLE);
				}
			}

		});
		// One row scrolling horizontally; focus search is intercepted so D-pad moves stay inside
		// the menu or jump to the recommendation button.
		StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL) {

			@Override
			public View onInterceptFocusSearch(View focused, int direction) {
				int currentPosition = getPosition(focused);
				// Returning the focused view keeps focus where it is, while null lets
				// RecyclerView's normal focus search run. LEFT on item 0 and RIGHT on the last item
				// stay put, LEFT or RIGHT onto an item that is not laid out falls back to the normal
				// search, and UP jumps to the recommendation button only while it is shown.
				switch (direction) {
					case View.FOCUS_LEFT:
						if (currentPosition != 0) {
							View previousView = findViewByPosition(currentPosition - 1);
							if (previousView != null) {
								focused = previousView;
							} else {
								focused = null;
							}
						}
						break;
					case View.FOCUS_RIGHT:
						int nextPosition = currentPosition + 1;
						if (nextPosition < getItemCount()) {
							View nextView = findViewByPosition(nextPosition);
							if (nextView != null) {
								focused = nextView;
							} else {
								focused = null;
							}
						}
						break;
					case View.FOCUS_UP:
						if (mRecommendationButton.isShown()) {
							focused = mRecommendationButton;
						} else {
							focused = null;
						}
						break;
					// Other directions, such as down, go through the layout manager's normal
					// interception.
					default:
						focused = super.onInterceptFocusSearch(focused, direction);
						break;
				}
				return focused;
			}

		};
		mMainMenu.setLayoutManager(manager);
		// Starts with an empty list so the RecyclerView has an adapter at once; setupMainMenu
		// hands over the real items when settings arrive.
		List<MainMenuItem> items = new ArrayList<>();
		mAdapter = new MainMenuAdapter(this.mWelcomeActivity, items);
		mMainMenu.setAdapter(mAdapter);
		MyApplication app = (MyApplication) this.mWelcomeActivity.getApplication();
		// The callback can arrive after the fragment has left its activity, which setupMainMenu
		// checks through getActivity.
		app.processSettings(new OnApplicationSettingsRetrieved() {

			@Override
			public void onApplicationSettingsRetrieved(MyApplication app) {
				WelcomeFragment.this.setupMainMenu();
			}

		});
	}

	private void setupMainMenu() {
		// Skips everything when detached, since building items needs the application object and
		// string resources.
		if (getActivity() != null) {
			// One-shot listener: after the next layout it selects the first visible item, by a
			// simulated click in touch mode or by focus otherwise, then removes itself so later
			// layouts don't reselect.
			mMainMenu.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int[] firstVisiblePositions = new int[] {-1};
						firstVisiblePositions =
							((StaggeredGridLayoutManager) mMainMenu.getLayoutManager())
								.findFirstVisibleItemPositions(firstVisiblePositions);
						RecyclerView.ViewHolder holder =
							mMainMenu.findViewHolderForAdapterPosition(firstVisiblePositions[0]);
						if (holder != null) {
							if (holder.itemView.isInTouchMode()) {
								final int[] finalFirstVisiblePositions = firstVisiblePositions;
								// This listener only scrolls back to the item when the selection
								// animation ends and launches no screen, so the first item appears
								// selected without being opened.
								MainMenuItemOnClickListener selectListener = new MainMenuItemOnClickListener() {

									@Override
									void onAnimationEnd() {
										mMainMenu.scrollToPosition(finalFirstVisiblePositions[0]);
									}

								};
								// Calling onClick directly runs the selection animation and
								// records the item in mPreviousMenuItem, so the next real click
								// deselects it.
								selectListener.onClick(holder.itemView);
							} else {
								holder.itemView.requestFocus();
							}
						}
						// Removed even when no holder was found, so a menu still empty at this
						// layout gets no initial selection.
						mMainMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

				});
			List<MainMenuItem> items = new ArrayList<>();
			List<MainMenuItem> mainMenuItems =
				((MyApplication) getActivity().getApplication()).getMainMenuItems();
			// With no configured items, five defaults are built: My Account or Login depending on
			// login state, then guide, video library, live channels and speed test.
			if (mainMenuItems.size() == 0) {
				if (this.mApi.isLoggedIn()) {
					MainMenuItem accountItem = new MainMenuItem(getString(R.string.title_my_account));
					accountItem.setIcon("main_menu_account");
					accountItem.setOnClickListener(new MainMenuItemOnClickListener() {

						@Override
						void onAnimationEnd() {
							Intent intent = new Intent(mWelcomeActivity, AccountActivity.class);
							startActivity(intent);
						}

					});
					items.add(accountItem);
				} else {
					MainMenuItem loginItem = new MainMenuItem(getString(R.string.title_login));
					loginItem.setIcon("main_menu_login");
					loginItem.setOnClickListener(new MainMenuItemOnClickListener() {

						@Override
						void onAnimationEnd() {
							Intent intent = new Intent(mWelcomeActivity, LoginActivity.class);
							startActivity(intent);
						}

					});
					items.add(loginItem);
				}
				MainMenuItem guideItem = new MainMenuItem(getString(R.string.title_channel_guide));
				guideItem.setIcon("main_menu_guide");
				guideItem.setOnClickListener(new MainMenuItemOnClickListener() {

					@Override
					void onAnimationEnd() {
						Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
						intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
						startActivity(intent);
					}

				});
				items.add(guideItem);
				MainMenuItem videoLibraryItem = new MainMenuItem(getString(R.string.title_video_library));
				videoLibraryItem.setIcon("main_menu_ondemand");
				videoLibraryItem.setOnClickListener(new MainMenuItemOnClickListener() {

					@Override
					void onAnimationEnd() {
						Intent intent = new Intent(mWelcomeActivity, TopLevelCategoriesActivity.class);
						startActivity(intent);
					}

				});
				items.add(videoLibraryItem);
				MainMenuItem channelsItem = new MainMenuItem(getString(R.string.title_live_channels));
				channelsItem.setIcon("main_menu_channels");
				channelsItem.setOnClickListener(new MainMenuItemOnClickListener() {

					@Override
					void onAnimationEnd() {
						Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
						intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
						startActivity(intent);
					}

				});
				items.add(channelsItem);
				MainMenuItem speedTestItem = new MainMenuItem(getString(R.string.title_activity_speed_test));
				speedTestItem.setIcon("main_menu_speedtest");
				speedTestItem.setOnClickListener(new MainMenuItemOnClickListener() {

					@Override
					void onAnimationEnd() {
						Intent intent = new Intent(mWelcomeActivity, SpeedTestActivity.class);
						startActivity(intent);
					}

				});
				items.add(speedTestItem);
			} else {
				// Configured items keep their order. Each recognised target gets a click listener,
				// login only when logged out and account only when logged in; any other target
				// string is left out.
				for (final MainMenuItem item : mainMenuItems) {
					switch (item.getTarget()) {
						case "login":
							if (!this.mApi.isLoggedIn()) {
								item.setOnClickListener(new MainMenuItemOnClickListener() {

									@Override
									void onAnimationEnd() {
										Intent intent = new Intent(mWelcomeActivity, LoginActivity.class);
										startActivity(intent);
									}

								});
								items.add(item);
							}
							break;
						case "account":
							if (this.mApi.isLoggedIn()) {
								item.setOnClickListener(new MainMenuItemOnClickListener() {

									@Override
									void onAnimationEnd() {
										Intent intent = new Intent(mWelcomeActivity, AccountActivity.class);
										startActivity(intent);
									}

								});
								items.add(item);
							}
							break;
						case "guide":
							item.setOnClickListener(new MainMenuItemOnClickListener() {

								@Override
								void onAnimationEnd() {
									Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
									intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
									// A target id of zero or less adds no channel extra, so
									// ChannelActivity opens without a preselected channel.
									int guideChannelId = item.getTargetId();
									if (guideChannelId > 0) {
										intent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, guideChannelId);
									}
									startActivity(intent);
								}

							});
							items.add(item);
							break;
						case "channels":
							item.setOnClickListener(new MainMenuItemOnClickListener() {

								@Override
								void onAnimationEnd() {
									Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
									intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
									int selectedChannelId = item.getTargetId();
									if (selectedChannelId > 0) {
										intent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, selectedChannelId);
									}
									startActivity(intent);
								}

							});
							items.add(item);
							break;
						case "channel":
							item.setOnClickListener(new MainMenuItemOnClickListener() {

								@Override
								void onAnimationEnd() {
									Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
									intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
									int selectedChannelId = item.getTargetId();
									if (selectedChannelId > 0) {
										intent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, selectedChannelId);
									}
									startActivity(intent);
								}

							});
							items.add(item);
							break;
						case "radio":
							item.setOnClickListener(new MainMenuItemOnClickListener() {

								@Override
								void onAnimationEnd() {
									Intent intent = new Intent(mWelcomeActivity, ChannelActivity.class);
									intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
									int selectedChannelId = item.getTargetId();
									if (selectedChannelId > 0) {
										intent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, selectedChannelId);
									}
									startActivity(intent);
								}

							});
							items.add(item);
							break;
						case "video_library":
							item.setOnClickListener(new MainMenuItemOnClickListener() {

								@Override
								void onAnimationEnd() {
									Intent videoLibraryIntent = new Intent(mWelcomeActivity, TopLevelCategoriesActivity.class);
									startActivity(videoLibraryIntent);
								}

							});
							items.add(item);
							break;
						case "video_library_category":
							item.setOnClickListener(new MainMenuItemOnClickListener() {

								@Override
								void onAnimationEnd() {
									Intent intent = new Intent(getActivity(), CategoryListingActivity.class);
									// Unlike the channel targets, the id is passed without a
									// positivity check.
									intent.putExtra("category_id", item.getTargetId());
									startActivity(intent);
								}

							});
							items.add(item);
							break;
						case "video_library_player":
							item.setOnClickListener(new MainMenuItemOnClickListener() {

								@Override
								void onAnimationEnd() {
									Intent videoLibraryPlayerIntent = new Intent(getActivity(), VideoPlaybackActivity.class);
									videoLibraryPlayerIntent.putExtra("video_id", item.getTargetId());
									startActivity(videoLibraryPlayerIntent);
								}

							});
							items.add(item);
							break;
						case "video_library_networks":
							item.setOnClickListener(new MainMenuItemOnClickListener() {

								@Override
								void onAnimationEnd() {
									Intent intent = new Intent(getActivity(), NetworksActivity.class);
									startActivity(intent);
								}

							});
							items.add(item);
							break;
						case "video_library_network":
							item.setOnClickListener(new MainMenuItemOnClickListener() {

								@Override
								void onAnimationEnd() {
									Intent intent = new Intent(getActivity(), NetworkListingActivity.class);
									// The network listing reads its id under the same category_id
									// key as the category listing.
									intent.putExtra("category_id", item.getTargetId());
									startActivity(intent);
								}

							});
							items.add(item);
							break;
						case "speed_test":
							item.setOnClickListener(new MainMenuItemOnClickListener() {

								@Override
								void onAnimationEnd() {
									Intent intent = new Intent(mWelcomeActivity, SpeedTestActivity.class);
									startActivity(intent);
								}

							});
							items.add(item);
							break;
					}
				}
			}
			// Hands the built list to the adapter, replacing the empty one from initMainMenu.
			mAdapter.setItems(items);
		}
	}

	private void initRecommendations() {
		// Glide is bound to this fragment so its loads follow the fragment's lifecycle;
		// renderRecommendation uses this manager.
		this.mGlide = Glide.with(this);
		// A timer exists from the start so onPause always has one to cancel; the refresh callback
		// replaces it before scheduling.
		// A refresh answered while paused scheduled a timer that the earlier onPause didn't see.
		if (mRecommendationsTimer != null) {
			mRecommendationsTimer.cancel();
		}
		mRecommendationsTimer = new Timer();
		MyApplication app = (MyApplication) this.mWelcomeActivity.getApplication();
		// The first callback renders the next recommendation and starts rotation, whose period
		// comes from the refreshed data.
		app.getRecommendations().refreshIfNeeded(new Recommendations.RefreshedListener() {

			@Override
			public void onRefresh(Recommendations recommendations) {
				// true is passed here, while each periodic tick below calls getNext with no
				// argument.
				final Recommendation recommendation = recommendations.getNext(true);
				if (recommendation != null) {
					WelcomeFragment.this.renderRecommendation(recommendation);
				}
				if (mRecommendationsTimer != null) {
					mRecommendationsTimer.cancel();
					mRecommendationsTimer = new Timer();
				}
				// Delay and period are both the rotation interval in seconds times 1000, e.g. 15
				// gives a first tick after 15000 ms and then one every 15000 ms.
				mRecommendationsTimer.schedule(new TimerTask () {

					@Override
					public void run() {
						// Runs on the Timer's own thread, so it checks attachment and then moves
						// the refresh and rendering to the UI thread, where views may be touched.
						if (WelcomeFragment.this.mWelcomeActivity != null) {
							WelcomeFragment.this.mWelcomeActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Each tick calls refreshIfNeeded again and renders the next
									// item only if one comes back.
									app.getRecommendations().refreshIfNeeded(new Recommendations.RefreshedListener() {

										@Override
										public void onRefresh(Recommendations recommendations) {
											final Recommendation recommendation =
												recommendations.getNext();
											if (recommendation != null) {
												WelcomeFragment.this.renderRecommendation(recommendation);
											}
										}

									});
								}

							});
						}
					}

				}, recommendations.getRotationInterval() * 1000, recommendations.getRotationInterval() * 1000);
			}

		});
	}

	/**
	 * Swaps the cover at once with a 500 ms cross-fade while the card shrinks and fades over 300
	 * ms; text, icon and button change only when that ends, then the card grows back over 500 ms.
	 */
	private void renderRecommendation(final Recommendation recommendation) {
		mGlide.load(recommendation.getCoverImage()).crossFade(500).into(mCoverImage);
		mRecommendation.setVisibility(View.VISIBLE);
		// Resetting alpha first makes the fade start from fully visible even when an earlier
		// animation was cut short.
		mRecommendation.setAlpha(1f);
		mRecommendation.animate()
			.withLayer()
			.alpha(0f)
			.scaleX(0f)
			.scaleY(0f)
			.setDuration(300)
			.withEndAction(new Runnable() {
				public void run() {
					mRecommendationTextLarge.setText(Html.fromHtml(recommendation.getTextLarge()));
					// With a text icon the large and small texts get 2 and 1 lines; without one
					// they get 4 and 2.
					String textIcon = recommendation.getTextIcon();
					if (textIcon != null && !textIcon.isEmpty()) {
						// Cause the image view to be re-sized after setting the image resource
						mRecommendationTextIcon.layout(0, 0, 0, 0);
						// No Glide transition is used; the card is at alpha 0 and scale 0 at this
						// point, and its own grow animation follows.
						mGlide.load(textIcon)
							.dontAnimate()
							.into(mRecommendationTextIcon);
						// Make sure the text icon image view is visible
						mRecommendationTextIcon.setVisibility(View.VISIBLE);
						mRecommendationTextLarge.setMaxLines(2);
						mRecommendationTextSmall.setMaxLines(1);
					} else {
						mRecommendationTextIcon.setVisibility(View.GONE);
						mRecommendationTextLarge.setMaxLines(4);
						mRecommendationTextSmall.setMaxLines(2);
					}
					String textSmall = recommendation.getTextSmall();
					if (textSmall != null && !textSmall.isEmpty()) {
						mRecommendationTextSmall.setText(Html.fromHtml(textSmall));
						mRecommendationTextSmall.setVisibility(View.VISIBLE);
					} else {
						mRecommendationTextSmall.setVisibility(View.GONE);
					}
					final String target = recommendation.getActionTarget();
					// The button shows only for a non-empty target; its listener captures this
					// recommendation, so each render replaces the previous action.
					if (target != null && !target.isEmpty()) {
						mRecommendationButton.setVisibility(View.VISIBLE);
						mRecommendationButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// default shares the guide branch, so any unknown target opens the
								// channel guide; Java matches the exact cases below first whatever
								// their order.
								switch (target) {
									case "guide":
									default:
										Intent channelGuideIntent = new Intent(mWelcomeActivity, ChannelActivity.class);
										channelGuideIntent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
										// Guide adds the id only when positive, while channel and
										// radio always pass it.
										if (recommendation.getActionId() > 0) {
											channelGuideIntent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, recommendation.getActionId());
										}
										startActivity(channelGuideIntent);
										break;
									case "channels":
										Intent channelsIntent = new Intent(mWelcomeActivity, ChannelActivity.class);
										channelsIntent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
										startActivity(channelsIntent);
										break;
									case "channel":
										Intent channelIntent = new Intent(mWelcomeActivity, ChannelActivity.class);
										channelIntent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
										channelIntent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, recommendation.getActionId());
										startActivity(channelIntent);
										break;
									case "radio":
										Intent radioIntent = new Intent(mWelcomeActivity, ChannelActivity.class);
										radioIntent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
										radioIntent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, recommendation.getActionId());
										startActivity(radioIntent);
										break;
									case "video_library":
										Intent videoLibraryIntent = new Intent(mWelcomeActivity, TopLevelCategoriesActivity.class);
										startActivity(videoLibraryIntent);
										break;
									case "video_library_category":
										Intent categoryIntent = new Intent(mWelcomeActivity, CategoryListingActivity.class);
										categoryIntent.putExtra("category_id", recommendation.getActionId());
										startActivity(categoryIntent);
										break;
									case "video_library_network":
										Intent networkIntent = new Intent(mWelcomeActivity, NetworkListingActivity.class);
										networkIntent.putExtra("category_id", recommendation.getActionId());
										startActivity(networkIntent);
										break;
									case "video_library_player":
										Intent videoPlayerIntent = new Intent(mWelcomeActivity, VideoPlaybackActivity.class);
										videoPlayerIntent.putExtra("video_id", recommendation.getActionId());
										startActivity(videoPlayerIntent);
										break;
								}
							}

						});
					} else {
						mRecommendationButton.setVisibility(View.GONE);
					}
					// Let's animate it in
					mRecommendation.animate()
						.withLayer()
						.alpha(1f)
						.scaleX(1f)
						.scaleY(1f)
						.setDuration(500)
						.start();
				}
			})
			.start();
	}

	private void initWeather() {
		// The font is loaded on every onStart; the strings that getWeatherIcon returns are drawn
		// with it.
		Typeface weatherFont = Typeface.createFromAsset(mWelcomeActivity.getAssets(), "fonts/weather.ttf");
		mWeatherIcon.setTypeface(weatherFont);
		String locationQuery = Utils.getCachedLocation(mWelcomeActivity);
		// This is a cached version of the device's IP address that lets us know if the forecast
		// should be refreshed if the carrier IP changes. This allows us to get the correct
		// real-time forecast currently available for the device location.
		if (locationQuery == null || locationQuery.isEmpty()) {
			updateWeatherLocation();
		} else {
			String cachedLocationIp = Utils.getCachedLocationIp(mWelcomeActivity);
			String currentLocationIp = Utils.getIPAddress(true);
			// Refreshes when no IP is cached or the cached one differs from the current address,
			// e.g. after the device moves to another network.
			if (cachedLocationIp == null || cachedLocationIp.isEmpty() || cachedLocationIp.compareTo(currentLocationIp) != 0) {
				updateWeatherLocation();
			} else {
				// The IP address is unchanged, so the cached location is still valid
				WeatherSyncAdapter.initializeSyncAdapter(mWelcomeActivity);
			}
		}
		// Queries right away with whatever is cached; a later weather-synced broadcast restarts
		// the loader with fresh data.
		getLoaderManager().restartLoader(0, null, this);
	}

	private void updateWeatherLocation() {
		// Expects status 200 with location.city, location.country.code and timezone; other
		// statuses are ignored, and a missing key ends in the JSONException log.
		this.mApi.getLocation(new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Drops the response when the fragment was detached while the request was in
				// flight.
				if (WelcomeFragment.this.mWelcomeActivity != null) {
					try {
						int status = response.getInt("status");
						if (status == 200) {
							JSONObject location = response.getJSONObject("location");
							JSONObject country = location.getJSONObject("country");
							String countryCode = country.getString("code");
							String city = location.getString("city");
							// Stored without a space, e.g. "Paris,FR"; this string is what
							// onCreateLoader queries and what the empty-cursor branch shows.
							String fullLocation = city + "," + countryCode;
							String timezone = response.getString("timezone");
							String previousTimezone = Utils.getCachedTimezone(mWelcomeActivity);
							// Prompts only when the server timezone differs from the cached one;
							// the cache is written below whatever the user answers, so a declined
							// prompt does not repeat until the server's timezone changes.
							if (previousTimezone == null || previousTimezone.isEmpty() || !previousTimezone.equals(timezone)) {
								ensureTimezone(timezone);
							}
							// Matches any letter case, so "us" becomes "US" and picks imperial
							// units; every other code picks metric.
							if (countryCode.toUpperCase().compareTo("US") == 0) {
								Utils.setWeatherUnits(WelcomeFragment.this.mWelcomeActivity, getString(R.string.pref_units_imperial));
							} else {
								Utils.setWeatherUnits(WelcomeFragment.this.mWelcomeActivity, getString(R.string.pref_units_metric));
							}
							Utils.setLocation(mWelcomeActivity, fullLocation);
							// The cached IP is what initWeather compares on the next start to
							// decide whether to ask for the location again.
							Utils.setLocationIp(mWelcomeActivity, Utils.getIPAddress(true));
							Utils.setTimezone(mWelcomeActivity, timezone);
							// Sync starts only after location, units and timezone are stored, so
							// its first run sees them.
							WeatherSyncAdapter.initializeSyncAdapter(mWelcomeActivity);
						}
					} catch (JSONException e) {
						Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
					}
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures are only logged; any cached location stays in use.
				Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
			}

		});
	}

	/**
	 * Null or empty ids do nothing. An id that TimeZone does not know becomes GMT, and
	 * hasSameRules compares offsets and daylight-saving rules, not ids, so different ids with
	 * identical rules raise no dialog.
	 */
	private void ensureTimezone(String tz) {
		if (tz != null && !tz.isEmpty()) {
			final TimeZone serverTimezone = TimeZone.getTimeZone(tz);
			final TimeZone systemTimezone = TimeZone.getDefault();
			// We only ask the user to change the time zone if their system time zone doesn't
			// match that of their current geographic location.
			if (!systemTimezone.hasSameRules(serverTimezone)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.incorrect_timezone_title);
				builder.setMessage(getString(R.string.incorrect_timezone_message,
					systemTimezone.getDisplayName(), serverTimezone.getDisplayName()));
				builder.setPositiveButton(R.string.incorrect_timezone_positive_button, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						AlarmManager alarmManager = (AlarmManager) mWelcomeActivity.getSystemService(Context.ALARM_SERVICE);
						// Changes the system time zone through AlarmManager and confirms with a
						// toast naming the new zone.
						alarmManager.setTimeZone(serverTimezone.getID());
						Toast.makeText(mWelcomeActivity, getString(
							R.string.incorrect_timezone_success, serverTimezone.getDisplayName()),
							Toast.LENGTH_SHORT).show();
					}

				});
				// Only dismisses the dialog; nothing is stored or changed.
				builder.setNegativeButton(R.string.incorrect_timezone_negative_button, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}

				});
				builder.setNeutralButton(R.string.incorrect_timezone_neutral_button, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Opens the system date and time settings for a manual change.
						Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
						startActivity(intent);
					}

				});
				AlertDialog alert = builder.show();
				// Focus goes to the positive button so a D-pad user lands on it first.
				alert.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
			}
		}
	}

	/**
	 * Specific ids are matched first; any other id maps by integer division to its hundreds group,
	 * e.g. 701 / 100 = 7 gives foggy and 804 gives cloudy, while 802 stays day-sunny-overcast.
	 * Groups without a case, such as 4xx, return the empty string, so the icon view shows nothing.
	 */
	private String getWeatherIcon(int weatherId) {
		String icon = "";
		switch (weatherId) {
			case 511: icon = getString(R.string.weather_rain_mix);
				break;
			case 520:
			case 521:
			case 522:
			case 531: icon = getString(R.string.weather_showers);
				break;
			case 800: icon = getString(R.string.weather_sunny);
				break;
			case 801:
			case 802: icon = getString(R.string.weather_day_sunny_overcast);
				break;
			default:
				int id = weatherId / 100;
				switch (id) {
					case 2: icon = getString(R.string.weather_thunderstorm);
						break;
					case 3: icon = getString(R.string.weather_sprinkle);
						break;
					case 5: icon = getString(R.string.weather_rain);
						break;
					case 6: icon = getString(R.string.weather_snow);
						break;
					case 7: icon = getString(R.string.weather_foggy);
						break;
					case 8: icon = getString(R.string.weather_cloudy);
						break;
				}
				break;
		}
		return icon;
	}

	/**
	 * Base class for the on click listener of every main menu item. Any change made here will
	 * reflect in every main menu item's on click listener behavior.
	 */
	abstract class MainMenuItemOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// Only animate the selection when the device is in touch mode
			if (v.isInTouchMode()) {
				// The previous item starts above full scale and transparent, then returns to scale
				// 1 and full opacity over 300 ms, and its title goes back to the normal size when
				// that ends.
				if (mPreviousMenuItem != null) {
					// The end action runs after mPreviousMenuItem has moved on to this item.
					final View previousMenuItem = mPreviousMenuItem;
					// Selection has changed, so deselect the last selected item
					mPreviousMenuItem.setSelected(false);
					mPreviousMenuItem.requestLayout();
					// Animate the item back to non-focused properties
					mPreviousMenuItem.setAlpha(0f);
					mPreviousMenuItem.setScaleX(1.5163934f);
					mPreviousMenuItem.setScaleY(1.5163934f);
					mPreviousMenuItem.animate()
						.withLayer()
						.alpha(1f)
						.scaleX(1f)
						.scaleY(1f)
						.setDuration(300)
						.withEndAction(new Runnable() {
							public void run() {
								// The end action can run after the fragment has left its activity,
								// when getResources would throw, so the text change is skipped
								// then.
								if (getActivity() != null) {
									// The title TextView is cached in the view's tag, so
									// findViewById runs only the first time each item view
									// animates.
									TextView title = (TextView) previousMenuItem.getTag();
									if (title == null) {
										title = (TextView) previousMenuItem.findViewById(R.id.title);
										previousMenuItem.setTag(title);
									}
									title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
										getResources().getDimension(R.dimen.main_menu_item_text_size));
								}
							}
						})
						.start();
				}
				// Animate the item to focused properties
				v.setSelected(true);
				v.requestLayout();
				// The new item starts below full scale and transparent and grows to full size over
				// 300 ms; only at the end does its title take the focused size and onAnimationEnd
				// run, so navigation waits for the animation.
				v.setAlpha(0f);
				v.setScaleX(0.5163934f);
				v.setScaleY(0.5163934f);
				v.animate()
					.withLayer()
					.alpha(1f)
					.scaleX(1f)
					.scaleY(1f)
					.setDuration(300)
					.withEndAction(new Runnable() {
						public void run() {
							if (getActivity() != null) {
								TextView title = (TextView) v.getTag();
								if (title == null) {
									title = (TextView) v.findViewById(R.id.title);
									v.setTag(title);
								}
								title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getResources().getDimension(R.dimen.main_menu_item_text_size_focused));
								// Runs only while attached, so a click whose animation ends after
								// detach launches nothing.
								onAnimationEnd();
							}
						}
					})
					.start();
				// Recorded at once rather than at animation end, so a quick second click deselects
				// this view even mid-animation.
				mPreviousMenuItem = v;
			} else {
				// Outside touch mode no animation runs and mPreviousMenuItem is left unchanged;
				// the item's action starts at once.
				this.onAnimationEnd();
			}
		}

		/**
		 * Called after the selection animation in touch mode, or right away otherwise.
		 */
		abstract void onAnimationEnd();

	}

}
