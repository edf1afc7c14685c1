/*
 * Loads the latest video episodes from the backend in pages of 20 and shows them in a four-column
 * focusable grid. onCreate requests the first page, stores it in the activity's list and then
 * swaps in a fragment that reads that same list and the total count through getVideos and
 * getTotalVideos. The fragment builds the grid and a header counter that follows focus. When the
 * scroll listener signals, it asks the activity for the next page and appends the results to the
 * shared list. loadLatestEpisodes parses each response, sets the total only for offset zero,
 * toggles the networks tab and saves that state, and on any failure shows an error fragment
 * instead.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.model.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited tab views and helpers from VideoLibraryTabsActivity: mTabLatestEpisodes,
 * mTabNetworks, the breadcrumbs title and the loading and error fragments.
 */
public class LatestEpisodesActivity extends VideoLibraryTabsActivity {

    private static final String TAG = LatestEpisodesActivity.class.getName();

    /**
     * Every episode loaded so far, in load order. The fragment holds a reference to this same list
     * and appends later pages to it, so its size is always the offset for the next request.
     */
    private List<Video> mVideos = new ArrayList<>();
    /**
     * Total reported by the server's pager. Only a response to offset 0 sets it, so it stays 0
     * until the first page arrives.
     */
    private int mTotalVideos = 0;

    private Api mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before loadLatestEpisodes runs, because that method uses mApi right away.
        mApi = Api.getInstance(getApplicationContext());

        mTabLatestEpisodes.setSelected(true);
        setBreadcrumbsTitle(getString(R.string.tab_latest_episodes));
        // This loading view stays until the first page succeeds and is replaced, or until an error
        // fragment takes its place.
        showLoadingFragment(R.string.loading_latest_episodes);

        // Offset 0 means the response also sets mTotalVideos, and it does so before this listener
        // runs.
        loadLatestEpisodes(0, 20, new OnLoadedVideosListener() {
            @Override
            public void onLoaded(List<Video> videos) {
                
                for (Video video : videos) {
                    mVideos.add(video);
                }

                // The fragment is created only after the first page is stored, so its onCreateView
                // reads a filled list and a known total.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                LatestEpisodesFragment videoLibraryFragment = LatestEpisodesFragment.newInstance();

                transaction.replace(R.id.container, videoLibraryFragment);
                transaction.commit();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing zero for both animations turns off the transition when the activity comes back
        // to the front.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns the live list, not a copy; changes made by the caller show up here.
     */
    public List<Video> getVideos() {
        return mVideos;
    }

    public int getTotalVideos() {
        return mTotalVideos;
    }

    public static class LatestEpisodesFragment extends Fragment {

        private LatestEpisodesActivity mLatestEpisodesActivity;
        private List<Video> mVideos;
        private int mTotalVideos = 0;

        public LatestEpisodesFragment() {}

        public static LatestEpisodesFragment newInstance() {
            return new LatestEpisodesFragment();
        }

        /**
         * Both onAttach overloads cast the host the same way, so the fragment gets its activity
         * reference whichever variant the framework calls.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mLatestEpisodesActivity = (LatestEpisodesActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must be a subclass of LatestEpisodesActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mLatestEpisodesActivity = (LatestEpisodesActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must be a subclass of LatestEpisodesActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);

            // This is the activity's own list object, so the appends in onLoadMore also grow the
            // activity's list.
            mVideos = mLatestEpisodesActivity.getVideos();
            mTotalVideos = mLatestEpisodesActivity.getTotalVideos();

            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);
            final VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());
            // With no videos, the header stays blank here and is hidden further down, where an
            // empty-state message is shown instead.
            boolean hasVideos = (mVideos != null && mVideos.size() > 0);

            final TextView headerTitle = (TextView) rootView.findViewById(R.id.header_title);
            final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);

            if (hasVideos) {
                headerTitle.setText(getString(R.string.tab_latest_episodes));
                String text = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos);
                headerCounter.setText(Html.fromHtml(text));
            }

            // Built once, even when there are no videos; it is restored whenever a card loses
            // focus.
            final String totalText = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos);

            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(totalText));
                    } else {
                        // Adapter positions start at zero, so focusing the third card gives
                        // current 3, and 3 and mTotalVideos are passed as the two format
                        // arguments.
                        int current = recyclerView.getChildAdapterPosition(v) + 1;
                        String currentText = String.format(mLatestEpisodesActivity.getResources().getQuantityString(R.plurals.current_grid_video_count, mTotalVideos), current, mTotalVideos);
                        headerCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };

            if (hasVideos) {
                // Each click listener captures its own video, so a tap opens that video's id.
                for (final Video video : mVideos) {
                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mLatestEpisodesActivity, VideoDetailsActivity.class);
                            intent.putExtra("video_id", video.getId());
                            // The flag tells the details screen that it was opened from the
                            // latest-episodes list.
                            intent.putExtra("latest_episodes", true);
                            startActivity(intent);
                            mLatestEpisodesActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            // Four columns; the same manager is passed to the endless scroll listener below.
            final GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);
            recyclerView.setLayoutManager(manager);

            int spacingInPixels = (int) getResources().getDimension(R.dimen.video_library_grid_spacing);
            recyclerView.addItemDecoration(new SpaceItemDecoration(spacingInPixels));
            recyclerView.setHasFixedSize(true);

            recyclerView.setAdapter(adapter);

            // Focus the first item once the grid has been laid out
            final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Position 0 may have no view holder yet, so focus is only requested when one
                    // exists.
                    RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(0);
                    if (vh != null) {
                        vh.itemView.requestFocus();
                    }
                    // Removed after the first layout pass even if nothing was focused, so the
                    // first-item focus is tried only once.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            };
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(manager) {
                @Override
                public void onLoadMore() {

                    // Loads more only while fewer videos are held than the total. For example,
                    // with a total of 45 and 40 loaded, it requests offset 40 with limit 20, and
                    // at most 5 remain on the server. If the total is 0, nothing is loaded.
                    if (mVideos.size() < mTotalVideos) {
                        mLatestEpisodesActivity.loadLatestEpisodes(mVideos.size(), 20, new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> videos) {

                                for (final Video video : videos) {
                                    // Appending here grows the shared list, which moves the offset
                                    // forward for the next onLoadMore.
                                    mVideos.add(video);

                                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(mLatestEpisodesActivity, VideoDetailsActivity.class);
                                            intent.putExtra("video_id", video.getId());
                                            intent.putExtra("latest_episodes", true);
                                            startActivity(intent);
                                            mLatestEpisodesActivity.overridePendingTransition(0, 0);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });

            if (!hasVideos) {
                LinearLayout videoLibraryHeader = (LinearLayout) rootView.findViewById(R.id.video_library_header);
                videoLibraryHeader.setVisibility(View.GONE);

                TextView videoLibraryEmpty = (TextView) rootView.findViewById(R.id.video_library_empty);
                videoLibraryEmpty.setText(R.string.no_latest_episodes_available);
                videoLibraryEmpty.setVisibility(View.VISIBLE);

                recyclerView.setVisibility(View.GONE);
            }

            return rootView;
        }
    }

    /**
     * Fetches one page. It updates the total, the networks tab and the saved preference, then
     * passes the parsed videos to the listener. If the request fails, it shows an error fragment
     * and never calls the listener.
     */
    public void loadLatestEpisodes(final int offset, int limit, final OnLoadedVideosListener listener) {

        // Asks the Api to cancel pending calls under this tag before the new request starts.
        mApi.cancelAll("Api:getLatestVideoEpisodes");

        mApi.getLatestVideoEpisodes(offset, limit, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Checks the status field in the JSON body, not the transport result. Any
                    // value other than 200 takes the error branch using status, title and reason.
                    if (response.getInt("status") == 200) {

                        List<Video> loadedVideos = new ArrayList<>();

                        JSONArray jsonVideos = response.getJSONArray("videos");

                        for (int i=0; i < jsonVideos.length(); i++) {

                            // The try sits around each item, so one malformed entry is logged and
                            // skipped while the rest are kept. A page can therefore hold fewer
                            // than limit videos.
                            try {
                                JSONObject jsonVideo = jsonVideos.getJSONObject(i);

                                Video video = ApiHelper.getVideoFromJson(jsonVideo);

                                loadedVideos.add(video);
                            } catch (JSONException e) {
                                Log.e(TAG, "Skipped loading video: " + e.toString());
                            }
                        }

                        // Only the first page sets the total; later pages keep the value read at
                        // offset 0.
                        if (offset == 0) {
                            mTotalVideos = response.getJSONObject("pager").getInt("total");
                        }

                        boolean networksPreviousStatus;

                        // If the network object is missing, a JSONException is thrown and the
                        // whole page goes to the JSON error fragment, even when its videos parsed.
                        JSONObject networkRootCategory = response.getJSONObject("network");

                        // The networks tab is shown only when the network object has an id greater
                        // than 0; a missing or zero id hides it.
                        if (networkRootCategory.has("id") && networkRootCategory.getInt("id") > 0) {
                            mTabNetworks.setVisibility(View.VISIBLE);
                            networksPreviousStatus = true;
                        } else {
                            mTabNetworks.setVisibility(View.GONE);
                            networksPreviousStatus = false;
                        }

                        // Save value for "networks_previous_status"
                        SharedPreferences settings = getSharedPreferences(MyApplication.VIDEO_LIBRARY_NETWORKS_PREFERENCES_FILE, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("networks_previous_status", networksPreviousStatus);
                        // apply writes the preference in the background without blocking this
                        // response callback.
                        editor.apply();

                        // The listener is called last, after the total and tab state are set, so
                        // it can rely on getTotalVideos.
                        listener.onLoaded(loadedVideos);

                    } else {
                        // getString accepts the numeric status, so a status of 404 gives a title
                        // such as "404. " followed by the server's title.
                        String errorTitle = response.getString("status") + ". " + response.getString("title");
                        String errorMessage = response.getString("reason");

                        showErrorFragment(errorTitle, errorMessage);
                    }

                } catch (JSONException e) {

                    // Logs the exception's message, or its toString when the message is empty.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                    String errorTitle = getResources().getString(R.string.json_error_title);
                    String errorMessage = getResources().getString(R.string.json_error_message);

                    showErrorFragment(errorTitle, errorMessage);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Runs for transport-level failures; it shows a communication error rather than
                // the JSON error.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                String errorTitle = getResources().getString(R.string.communication_error_title);
                String errorMessage = getResources().getString(R.string.communication_error_details);

                showErrorFragment(errorTitle, errorMessage);
            }
        });
    }
}
