/*
 * Shows the video library's popular tab: the activity fetches a networks root, then popular
 * categories, then popular networks when the root allows it, then popular episodes, through
 * chained Volley callbacks. Each step appends parsed items to one of the activity's three lists
 * while a loading screen shows a message for that step. When the last request succeeds, the nested
 * PopularContentFragment replaces the container and reads those same lists through the public
 * getters, drawing up to four categories, four networks and eight episodes in four-column grids.
 * Any non-200 status, JSON parse failure or Volley error stops the chain and shows an error screen
 * instead. onPause cancels the requests by tag, and onResume restarts the chain if it was stopped
 * while still loading.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the load chain and owns the lists the fragment displays. The tab views, the breadcrumbs
 * and the loading and error screens come from the inherited VideoLibraryTabsActivity, since none
 * of them is declared here.
 */
public class PopularContentActivity extends VideoLibraryTabsActivity {

    private static final String TAG = PopularContentActivity.class.getName();

    /**
     * Api instance taken in onCreate from the application context; every request and every
     * cancelAll in this class goes through it.
     */
    private Api mApi;

    /**
     * Callback each load step invokes only after its response parsed with status 200. It is how
     * the next step is chained, so an error response leaves it uncalled and the chain ends there.
     */
    public interface OnLoadCompleteListener {

        void onLoaded();
    }

    /**
     * Filled in server order by the chain and read in place by PopularContentFragment through the
     * getters, which return these list objects rather than copies.
     */
    private List<VideoCategory> mCategories = new ArrayList<>();
    private List<VideoCategory> mNetworks = new ArrayList<>();
    private List<Video> mVideos = new ArrayList<>();

    /**
     * Set when a pause cancelled the load chain while the loading screen showed, so that onResume
     * runs it again.
     */
    private boolean mLoadCancelled;

    /**
     * mApi is assigned before loadPopularContent runs because that method and onPause both use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mApi = Api.getInstance(getApplicationContext());

        mTabPopular.setSelected(true);

        setBreadcrumbsTitle(getString(R.string.tab_popular));

        loadPopularContent();

    }

    @Override
    protected void onResume() {

        super.onResume();

        History history = History.getInstance(this);

        // Records this screen as the popular-content entry in History on every resume, not just
        // the first.
        history.setHistoryVideoLibraryPopularContent();

        // Zero enter and exit animations, so returning to this tab does not animate.
        overridePendingTransition(0, 0);

        // The chain starts over, so the lists drop what its cancelled run appended.
        if (mLoadCancelled) {
            mCategories.clear();
            mNetworks.clear();
            mVideos.clear();
            // The new run shows the loading screen again, so a later onPause can set the flag once
            // more if this run is interrupted too.
            loadPopularContent();
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Cancels in-flight requests by tag, so their callbacks do not show fragments after the
        // screen is left; onResume runs the chain again if it was still loading. These strings
        // are matched against the tags the Api requests carry.
        mApi.cancelAll("Api:getVideoNetworksRoot");
        mApi.cancelAll("Api:getPopularVideoCategories");
        mApi.cancelAll("Api:getPopularVideoNetworks");
        mApi.cancelAll("Api:getPopularVideoEpisodes");
        // True only when the loading screen still occupies the container. With the content or an
        // error screen there, the next resume keeps what is shown and loads nothing.
        mLoadCancelled = getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadingFragment;

    }

    @Override
    protected void onStop() {

        super.onStop();

    }

    /**
     * Returns the live list, not a copy; the fragment reads it once in onCreateView.
     */
    public List<VideoCategory> getCategories() {
        return mCategories;
    }

    public List<VideoCategory> getNetworks() {
        return mNetworks;
    }

    public List<Video> getVideos() {
        return mVideos;
    }

    /**
     * Heads the chain, and the networks root decides whether the networks step runs at all. For a
     * root category with id 7 the networks tab is shown and the order is categories, networks,
     * episodes; with id 0, a negative id or no id the tab is hidden and the order is categories
     * then episodes. Both branches end by replacing the container with PopularContentFragment.
     */
    private void loadPopularContent() {

        showLoadingFragment(R.string.loading_popular_categories);

        mApi.getVideoNetworksRoot(new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {

                    // Status is read from the JSON body. getInt throws JSONException when it is
                    // missing, which lands in the catch below.
                    int status = response.getInt("status");
                    if (status == 200) {

                        // network

                        boolean networksPreviousStatus;

                        JSONObject networkRootCategory = response.getJSONObject("category");

                        // has() guards the lookup, so a root without an id takes the hidden-tab
                        // branch instead of throwing.
                        if (networkRootCategory.has("id") && networkRootCategory.getInt("id") > 0) {

                            mTabNetworks.setVisibility(View.VISIBLE);
                            networksPreviousStatus = true;

                            loadPopularCategories(new OnLoadCompleteListener() {

                                @Override
                                public void onLoaded() {

                                    // Swaps the loading message before the next request, since the
                                    // categories have already arrived at this point.
                                    showLoadingFragment(R.string.loading_popular_networks);

                                    loadPopularNetworks(new OnLoadCompleteListener() {

                                        @Override
                                        public void onLoaded() {

                                            showLoadingFragment(R.string.loading_popular_episodes);

                                            loadPopularEpisodes(new OnLoadCompleteListener() {

                                                @Override
                                                public void onLoaded() {

                                                    // Built only after every step of this branch
                                                    // succeeded, so the fragment finds each list filled
                                                    // for this run.
                                                    PopularContentFragment popularContentFragment = PopularContentFragment.newInstance();
                                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                                    transaction.replace(R.id.container, popularContentFragment);
                                                    // commitAllowingStateLoss keeps the commit from
                                                    // throwing when the response arrives after the
                                                    // activity saved its state; the cost is that this
                                                    // transaction is not part of that saved state.
                                                    transaction.commitAllowingStateLoss();
                                                    overridePendingTransition(0, 0);

                                                }
                                            });
                                        }
                                    });
                                }
                            });

                        } else {

                            // set invisible

                            mTabNetworks.setVisibility(View.GONE);
                            networksPreviousStatus = false;

                            loadPopularCategories(new OnLoadCompleteListener() {

                                @Override
                                public void onLoaded() {

                                    // Skips the networks step entirely, so mNetworks stays empty
                                    // and the fragment hides its networks section.
                                    showLoadingFragment(R.string.loading_popular_episodes);

                                    loadPopularEpisodes(new OnLoadCompleteListener() {

                                        @Override
                                        public void onLoaded() {

                                            PopularContentFragment popularContentFragment = PopularContentFragment.newInstance();
                                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                            transaction.replace(R.id.container, popularContentFragment);
                                            transaction.commitAllowingStateLoss();
                                            overridePendingTransition(0, 0);

                                        }
                                    });
                                }
                            });

                        }

                        // save previous status

                        SharedPreferences settings = getSharedPreferences(MyApplication.VIDEO_LIBRARY_NETWORKS_PREFERENCES_FILE, Context.MODE_PRIVATE);
                        // Written as soon as the root response is parsed, before the chained steps
                        // finish, so the stored flag reflects the root even if a later step fails.
                        // apply writes asynchronously.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("networks_previous_status", networksPreviousStatus);
                        editor.apply();

                    } else {

                        // The error title joins the status and the server title: status 404 with
                        // title Not Found gives "404. Not Found", and the server's reason becomes
                        // the message. A missing title or reason throws and falls to the JSON
                        // error below.
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);

                    }

                } catch (JSONException e) {

                    // Falls back to toString when the message is null or empty, so the log line
                    // still names the exception class.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any VolleyError ends the chain here with a communication error screen, and no
                // listener is called.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });

    }

    /**
     * Fetches popular categories, appends them to mCategories and calls the listener only on
     * status 200. A pending request with the same tag is cancelled first, so an older categories
     * request cannot also deliver into the list.
     */
    private void loadPopularCategories(final OnLoadCompleteListener listener) {

        mApi.cancelAll("Api:getPopularVideoCategories");
        mApi.getPopularVideoCategories(new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {

                    int status = response.getInt("status");
                    if (status == 200) {

                        JSONArray jsonVideoCategories = response.getJSONArray("categories");
                        for (int i = 0; i < jsonVideoCategories.length(); i++) {

                            JSONObject jsonVideoCategory = jsonVideoCategories.getJSONObject(i);
                            // id and name are required. An entry missing either one throws, the
                            // outer catch shows the JSON error, and entries appended before it
                            // stay in the list.
                            int categoryId = jsonVideoCategory.getInt("id");
                            String categoryName = jsonVideoCategory.getString("name");

                            VideoCategory videoCategory = new VideoCategory(categoryId, categoryName);

                            // Counts and image are optional and keep VideoCategory's own values
                            // when absent. An img present without a medium entry throws and fails
                            // the whole parse.
                            if (jsonVideoCategory.has("videos")) {
                                videoCategory.setVideoCount(jsonVideoCategory.getInt("videos"));
                            }
                            if (jsonVideoCategory.has("categories")) {
                                videoCategory.setCategoryCount(jsonVideoCategory.getInt("categories"));
                            }
                            if (jsonVideoCategory.has("img")) {
                                videoCategory.setImageUrl(jsonVideoCategory.getJSONObject("img").getString("medium"));
                            }

                            // Entries are appended to the activity's list. Only onResume clears
                            // it, before it runs a cancelled chain again.
                            mCategories.add(videoCategory);

                        }

                        // Called right after the loop, so the next request starts only once this
                        // list is complete.
                        listener.onLoaded();

                    } else {

                        // Non-200 responses get the same error shaping as the root step, and the
                        // listener is not called.
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);

                    }

                } catch (JSONException e) {

                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Same parsing as loadPopularCategories but into mNetworks under its own request tag; only the
     * branch for a root with a positive id calls it.
     */
    private void loadPopularNetworks(final OnLoadCompleteListener listener) {

        mApi.cancelAll("Api:getPopularVideoNetworks");
        mApi.getPopularVideoNetworks(new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {

                    int status = response.getInt("status");
                    if (status == 200) {

                        JSONArray jsonVideoCategories = response.getJSONArray("categories");
                        for (int i = 0; i < jsonVideoCategories.length(); i++) {

                            JSONObject jsonVideoCategory = jsonVideoCategories.getJSONObject(i);
                            // A bad entry aborts the whole list here too, unlike in the episodes
                            // step.
                            int categoryId = jsonVideoCategory.getInt("id");
                            String categoryName = jsonVideoCategory.getString("name");

                            VideoCategory videoCategory = new VideoCategory(categoryId, categoryName);
                            if (jsonVideoCategory.has("videos")) {
                                videoCategory.setVideoCount(jsonVideoCategory.getInt("videos"));
                            }
                            if (jsonVideoCategory.has("categories")) {
                                videoCategory.setCategoryCount(jsonVideoCategory.getInt("categories"));
                            }
                            if (jsonVideoCategory.has("img")) {
                                videoCategory.setImageUrl(jsonVideoCategory.getJSONObject("img").getString("medium"));
                            }

                            mNetworks.add(videoCategory);

                        }

                        // Hands control to the episodes step only after every network entry
                        // parsed.
                        listener.onLoaded();

                    } else {

                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);

                    }

                } catch (JSONException e) {

                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });

    }

    /**
     * Fetches popular episodes into mVideos through ApiHelper.getVideoFromJson. Unlike the
     * category steps, each entry has its own try, so a malformed video is logged and skipped: with
     * ten entries and one bad, nine are appended and the chain still completes.
     */
    private void loadPopularEpisodes(final OnLoadCompleteListener listener) {

        mApi.cancelAll("Api:getPopularVideoEpisodes");
        mApi.getPopularVideoEpisodes(new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {

                    int status = response.getInt("status");
                    if (status == 200) {

                        // parse episodes

                        JSONArray jsonVideos = response.getJSONArray("videos");

                        for (int i = 0; i < jsonVideos.length(); i++) {

                            try {

                                JSONObject jsonVideo = jsonVideos.getJSONObject(i);

                                // Failures for a single entry are caught just below; only a
                                // missing status or videos array fails the whole step.
                                Video video = ApiHelper.getVideoFromJson(jsonVideo);

                                mVideos.add(video);

                            } catch (JSONException e) {

                                Log.e(TAG, "Skipped loading video: " + e.toString());

                            }
                        }

                        // Still called when every entry was skipped, which leaves mVideos empty
                        // and the episodes section hidden.
                        listener.onLoaded();

                    } else {

                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);

                    }

                } catch (JSONException e) {

                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });

    }

    /**
     * Displays the lists the activity loaded, each in a four-column grid with a counter header. It
     * loads nothing itself and must be attached to a PopularContentActivity.
     */
    public static class PopularContentFragment extends Fragment {

        /**
         * Caps categories and networks at four items, one row of the four-column grid; episodes
         * use twice this, eight items or two rows.
         */
        public static final int MAX_ITEMS = 4;

        private LinearLayout mHeaderPopularCategoriesHeading;
        private LinearLayout mHeaderPopularNetworksHeading;
        private LinearLayout mHeaderPopularEpisodesHeading;

        /**
         * Host stored during attach; onCreateView and the setup methods read the lists through it.
         */
        private PopularContentActivity mPopularContentActivity;

        private List<VideoCategory> mPopularCategories;
        private List<VideoCategory> mPopularNetworks;
        private List<Video> mPopularEpisodes;

        public static PopularContentFragment newInstance() {
            return new PopularContentFragment();
        }

        /**
         * The cast fails fast with a clear message when the fragment is placed in any other
         * activity. Both attach overloads do the same cast, so the field is set whichever one the
         * platform calls.
         */
        @Override
        public void onAttach(Context context) {

            super.onAttach(context);

            try {

                mPopularContentActivity = (PopularContentActivity) context;

            } catch (ClassCastException e) {

                throw new ClassCastException(context.toString() + " must be a subclass of PopularContentActivity");

            }

        }

        /**
         * Repeats the same cast for callers of the older Activity overload.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onAttach(Activity activity) {

            super.onAttach(activity);

            try {

                mPopularContentActivity = (PopularContentActivity) activity;

            } catch (ClassCastException e) {

                throw new ClassCastException(activity.toString() + " must be a subclass of PopularContentActivity");

            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.fragment_popular_content, container, false);

            mHeaderPopularCategoriesHeading = (LinearLayout) rootView.findViewById(R.id.header_popular_categories_heading);
            mHeaderPopularNetworksHeading = (LinearLayout) rootView.findViewById(R.id.header_popular_networks_heading);
            mHeaderPopularEpisodesHeading = (LinearLayout) rootView.findViewById(R.id.header_popular_episodes_heading);

            mPopularContentActivity.setBreadcrumbsTitle(getString(R.string.tab_popular));

            // All three setups run even when one is empty, so each hides its own heading; the
            // booleans only decide whether the empty message appears.
            boolean hasPopularCategories = setupPopularCategories(rootView);
            boolean hasPopularNetworks = setupPopularNetworks(rootView);
            boolean hasPopularEpisodes = setupPopularEpisodes(rootView);

            // With nothing in any list, the container is centred using FrameLayout params and the
            // empty message is shown.
            if (!hasPopularCategories && !hasPopularNetworks && !hasPopularEpisodes) {

                LinearLayout videoLibraryContainer = (LinearLayout) rootView.findViewById(R.id.video_library_container);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                videoLibraryContainer.setLayoutParams(params);

                TextView emptyMessage = (TextView) rootView.findViewById(R.id.video_library_empty);
                emptyMessage.setVisibility(View.VISIBLE);

            }

            return rootView;

        }

        /**
         * Fills the categories grid from the activity's list and returns whether that list had
         * entries, for the empty-message check in onCreateView. It also sets the counter header
         * and gives the first category initial focus.
         */
        @SuppressWarnings("deprecation")
        private boolean setupPopularCategories(View rootView) {

            mPopularCategories = mPopularContentActivity.getCategories();

            final RecyclerView recyclerViewPopularCategories = (RecyclerView) rootView.findViewById(R.id.recyclerview_popular_categories);
            VideoLibraryAdapter adapterPopularCategories = new VideoLibraryAdapter(((AppCompatActivity) getActivity()));

            boolean hasPopularCategories = mPopularCategories != null && mPopularCategories.size() > 0;

            final TextView headerPopularCategoriesCounter = (TextView) rootView.findViewById(R.id.header_popular_categories_counter);
            // Shown count: seven categories give 4 and three give 3. The counter text and the loop
            // below both use it.
            int popularCategoriesMax = mPopularCategories.size() > PopularContentFragment.MAX_ITEMS ? MAX_ITEMS : mPopularCategories.size();
            final int total = popularCategoriesMax;
            // Header text for the unfocused state, a plural format filled with the shown count;
            // Html.fromHtml renders any markup the string resource carries.
            final String totalTextPopularCategories = String.format(getResources().getQuantityString(R.plurals.grid_subcategory_count, total), total);
            headerPopularCategoriesCounter.setText(Html.fromHtml(totalTextPopularCategories));

            if (hasPopularCategories) {

                View.OnFocusChangeListener focusChangePopularCategoriesListener = new View.OnFocusChangeListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if (!hasFocus) {

                            headerPopularCategoriesCounter.setText(Html.fromHtml(totalTextPopularCategories));

                        } else {

                            // Position is the focused tile's adapter position plus one, so
                            // focusing the third of four tiles formats current 3 with total 4. The
                            // plural form is chosen by total, not by current.
                            int current = recyclerViewPopularCategories.getChildAdapterPosition(v) + 1;
                            String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_subcategory_count, total), current, total);

                            headerPopularCategoriesCounter.setText(Html.fromHtml(currentText));

                        }

                    }
                };

                // The loop stops at the capped count, so categories past the fourth are never
                // added.
                for (int idx = 0; idx < popularCategoriesMax; idx++) {

                    // A final copy for each pass, so each click listener opens its own category.
                    final VideoCategory category = mPopularCategories.get(idx);
                    adapterPopularCategories.addCategory(category, focusChangePopularCategoriesListener, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(getActivity(), CategoryListingActivity.class);
                            intent.putExtra("category_id", category.getId());
                            startActivity(intent);

                        }
                    });
                }

            } else {
                mHeaderPopularCategoriesHeading.setVisibility(View.GONE);
            }

            // Four columns, matching MAX_ITEMS.
            GridLayoutManager managerPopularCategories = new GridLayoutManager(getActivity(), 4);
            recyclerViewPopularCategories.setLayoutManager(managerPopularCategories);
            recyclerViewPopularCategories.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            // Tells RecyclerView that changes in the adapter's contents do not change its own
            // size.
            recyclerViewPopularCategories.setHasFixedSize(true);

            recyclerViewPopularCategories.setAdapter(adapterPopularCategories);

            // Once the grid is first laid out, focus goes to its first tile. The listener removes
            // itself so later layouts do not pull focus back. Only this grid does this, so with no
            // categories nothing gets initial focus from here.
            recyclerViewPopularCategories.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Null when position 0 is not laid out, as with an empty list; the listener is
                    // removed either way.
                    RecyclerView.ViewHolder holder = recyclerViewPopularCategories.findViewHolderForAdapterPosition(0);
                    if (holder != null) {
                        holder.itemView.requestFocus();
                    }
                    recyclerViewPopularCategories.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            });

            return hasPopularCategories;

        }

        /**
         * Mirrors setupPopularCategories for networks, opening NetworkListingActivity on click,
         * but sets no initial focus. When the networks step was skipped the list is empty and the
         * heading is hidden.
         */
        @SuppressWarnings("deprecation")
        private boolean setupPopularNetworks(View rootView) {

            mPopularNetworks = mPopularContentActivity.getNetworks();

            final RecyclerView recyclerViewPopularNetworks = (RecyclerView) rootView.findViewById(R.id.recyclerview_popular_networks);
            VideoLibraryAdapter adapterPopularNetworks = new VideoLibraryAdapter(((AppCompatActivity) getActivity()));

            boolean hasPopularNetworks = mPopularNetworks != null && mPopularNetworks.size() > 0;

            final TextView headerPopularNetworksCounter = (TextView) rootView.findViewById(R.id.header_popular_networks_counter);
            // Same cap of four: six networks give 4.
            int popularNetworksMax = mPopularNetworks.size() > PopularContentFragment.MAX_ITEMS ? MAX_ITEMS : mPopularNetworks.size();
            final int total = popularNetworksMax;
            final String totalTextPopularNetworks = String.format(getResources().getQuantityString(R.plurals.grid_networks_count, total), total);
            headerPopularNetworksCounter.setText(Html.fromHtml(totalTextPopularNetworks));

            if (hasPopularNetworks) {

                View.OnFocusChangeListener focusChangePopularNetworksListener = new View.OnFocusChangeListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if (!hasFocus) {

                            headerPopularNetworksCounter.setText(Html.fromHtml(totalTextPopularNetworks));

                        } else {

                            // Same position-plus-one counter as the categories grid: the first
                            // network of three formats current 1 with total 3.
                            int current = recyclerViewPopularNetworks.getChildAdapterPosition(v) + 1;
                            String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_networks_count, total), current, total);

                            headerPopularNetworksCounter.setText(Html.fromHtml(currentText));

                        }

                    }
                };

                for (int idx = 0; idx < popularNetworksMax; idx++) {

                    final VideoCategory category = mPopularNetworks.get(idx);
                    adapterPopularNetworks.addNetwork(category, focusChangePopularNetworksListener, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Passes the network's id under the same category_id key that the
                            // categories grid uses.
                            Intent intent = new Intent(getActivity(), NetworkListingActivity.class);
                            intent.putExtra("category_id", category.getId());
                            startActivity(intent);

                        }
                    });
                }

            } else {
                mHeaderPopularNetworksHeading.setVisibility(View.GONE);
            }

            GridLayoutManager managerPopularNetworks = new GridLayoutManager(getActivity(), 4);
            recyclerViewPopularNetworks.setLayoutManager(managerPopularNetworks);
            recyclerViewPopularNetworks.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerViewPopularNetworks.setHasFixedSize(true);

            recyclerViewPopularNetworks.setAdapter(adapterPopularNetworks);

            return hasPopularNetworks;

        }

        /**
         * Mirrors the categories setup for episodes with a cap of eight: twelve videos give 8 and
         * five give 5. A click opens VideoDetailsActivity with the video id and the
         * popular_episodes extra.
         */
        @SuppressWarnings("deprecation")
        private boolean setupPopularEpisodes(View rootView) {

            mPopularEpisodes = mPopularContentActivity.getVideos();

            final RecyclerView recyclerViewPopularEpisodes = (RecyclerView) rootView.findViewById(R.id.recyclerview_popular_episodes);
            VideoLibraryAdapter adapterPopularEpisodes = new VideoLibraryAdapter(((AppCompatActivity) getActivity()));

            boolean hasPopularEpisodes = mPopularEpisodes != null && mPopularEpisodes.size() > 0;

            final TextView headerPopularEpisodesCounter = (TextView) rootView.findViewById(R.id.header_popular_episodes_counter);
            int popularEpisodesMax = mPopularEpisodes.size() > PopularContentFragment.MAX_ITEMS * 2 ? MAX_ITEMS * 2 : mPopularEpisodes.size();
            final int total = popularEpisodesMax;
            final String totalTextPopularEpisodes = String.format(getResources().getQuantityString(R.plurals.grid_video_count, total), total);
            headerPopularEpisodesCounter.setText(Html.fromHtml(totalTextPopularEpisodes));

            if (hasPopularEpisodes) {

                View.OnFocusChangeListener focusChangePopularEpisodesListener = new View.OnFocusChangeListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if (!hasFocus) {

                            headerPopularEpisodesCounter.setText(Html.fromHtml(totalTextPopularEpisodes));

                        } else {

                            // Across two rows the position keeps counting: the first tile of the
                            // second row formats current 5 with total 8.
                            int current = recyclerViewPopularEpisodes.getChildAdapterPosition(v) + 1;
                            String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_video_count, total), current, total);

                            headerPopularEpisodesCounter.setText(Html.fromHtml(currentText));

                        }

                    }
                };

                for (int idx = 0; idx < popularEpisodesMax; idx++) {

                    final Video episode = mPopularEpisodes.get(idx);
                    adapterPopularEpisodes.addVideo(episode, focusChangePopularEpisodesListener, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                            intent.putExtra("video_id", episode.getId());
                            // An extra set only for episodes opened from this screen.
                            intent.putExtra("popular_episodes", true);
                            startActivity(intent);

                        }
                    });
                }

            } else {
                mHeaderPopularEpisodesHeading.setVisibility(View.GONE);
            }

            // Four columns again, so eight episodes fill two rows.
            GridLayoutManager managerPopularEpisodes = new GridLayoutManager(getActivity(), 4);
            recyclerViewPopularEpisodes.setLayoutManager(managerPopularEpisodes);
            recyclerViewPopularEpisodes.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerViewPopularEpisodes.setHasFixedSize(true);

            recyclerViewPopularEpisodes.setAdapter(adapterPopularEpisodes);

            return hasPopularEpisodes;

        }

    }

}
