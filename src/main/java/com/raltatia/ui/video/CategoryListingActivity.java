/*
 * Shows one video category as a four-column grid of subcategory tiles followed by video tiles.
 * onCreate selects a tab, sets a title, shows a loading fragment and calls loadCategory, which
 * fetches the first page through loadVideos. That first page also fills mTitle, mCategories and
 * mTotalVideos, and only then is CategoryListingFragment put in the container. The fragment reads
 * those fields from its activity and builds the adapter. Its scroll listener calls loadVideos
 * again with the current video count as offset, appending each page to both mVideos and the
 * adapter. isNetworks switches every label, tile kind and child screen between categories and
 * networks.
 */
package com.raltatia.ui.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category ("category_id") in one grid: its subcategories, then its videos, paged as the grid
 * scrolls. A subcategory opens its own listing, a video its details.
 */
public class CategoryListingActivity extends VideoLibraryTabsActivity {

    /**
     * Offsets advance by the number of videos already held, not by fixed multiples of this size.
     */
    private static final int PAGE_SIZE = 20;

    private Api mApi;
    private int mCategoryId;
    private String mTitle;
    private final List<VideoCategory> mCategories = new ArrayList<>();
    private final List<Video> mVideos = new ArrayList<>();
    /**
     * Set only from the first page's pager total; paging stops once mVideos reaches it.
     */
    private int mTotalVideos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = Api.getInstance(getApplicationContext());

        (isNetworks() ? mTabNetworks : mTabCategories).setSelected(true);
        // A placeholder title until the first page brings the category's own name.
        mTitle = getString(isNetworks() ? R.string.tab_networks : R.string.tab_categories);
        setBreadcrumbsTitle(mTitle);
        showLoadingFragment(R.string.loading_videos);

        loadCategory(getIntent().getIntExtra("category_id", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Switching between these listing screens happens without a transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Whether the screen is under the networks tab, where the categories it holds are networks.
     */
    boolean isNetworks() {
        return false;
    }

    /**
     * Shows the category (0: the top level) once its first page has come.
     */
    void loadCategory(int categoryId) {
        mCategoryId = categoryId;
        // Offset 0 makes loadVideos take its first-page branch, so the title, subcategories and
        // total are set before the fragment reads them.
        loadVideos(0, new OnLoadedVideosListener() {
            @Override
            public void onLoaded(List<Video> videos) {
                mVideos.addAll(videos);
                // The response can come after the activity has saved its state, where a plain
                // commit would throw; commitAllowingStateLoss avoids that.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new CategoryListingFragment())
                        .commitAllowingStateLoss();
            }
        });
    }

    /**
     * A page of the category's videos from the offset. The first page also brings the category's
     * name, its subcategories and the number of its videos.
     */
    void loadVideos(final int offset, final OnLoadedVideosListener listener) {
        // Only the newest page is awaited.
        mApi.cancelAll("Api:getVideoCategory");
        // The same Answer is passed as both the success and the error listener to
        // getVideoCategory; only onOk is given here.
        Answer answer = new Answer() {
            @Override
            void onOk(JSONObject response) throws JSONException {
                // Category data is read only from the first page, and later pages only deliver
                // videos.
                if (offset == 0) {
                    JSONObject category = response.getJSONObject("category");
                    if (category.has("name")) {
                        mTitle = category.getString("name");
                        setBreadcrumbsTitle(mTitle);
                    }
                    JSONArray categories = response.getJSONArray("categories");
                    for (int i = 0; i < categories.length(); i++) {
                        mCategories.add(getCategoryFromJson(categories.getJSONObject(i)));
                    }
                    mTotalVideos = response.getJSONObject("pager").getInt("total");
                    // optInt yields 0 when the network has no id, which hides the networks tab.
                    setNetworksTabVisible(response.getJSONObject("network").optInt("id") > 0);
                }
                // A video that fails to parse is skipped.
                listener.onLoaded(ApiHelper.getVideosFromJson(response.getJSONArray("videos")));
            }
        };
        mApi.getVideoCategory(mCategoryId, offset, PAGE_SIZE, answer, answer);
    }

    private static VideoCategory getCategoryFromJson(JSONObject json) throws JSONException {
        VideoCategory category = new VideoCategory(json.getInt("id"), json.getString("name"));
        // Missing counts read as 0.
        category.setVideoCount(json.optInt("videos"));
        category.setCategoryCount(json.optInt("categories"));
        if (json.has("img")) {
            category.setImageUrl(json.getJSONObject("img").getString("medium"));
        }
        return category;
    }

    public static class CategoryListingFragment extends Fragment {

        private CategoryListingActivity mActivity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Depends on the first page having already filled the activity's fields, which
            // loadCategory ensures by adding this fragment only inside onLoaded.
            mActivity = (CategoryListingActivity) getActivity();
            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);

            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);
            final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);
            ((TextView) rootView.findViewById(R.id.header_title)).setText(mActivity.mTitle);

            final int categories = mActivity.mCategories.size();
            final int total = mActivity.mTotalVideos;
            final int categoriesCount = mActivity.isNetworks() ? R.plurals.grid_networks_count : R.plurals.grid_subcategory_count;
            final int currentCategoriesCount = mActivity.isNetworks() ? R.plurals.current_grid_networks_count : R.plurals.current_grid_subcategory_count;

            // With 3 subcategories and 45 videos both counts are joined, e.g. "3 …, 45 …". With 3
            // subcategories and no videos only the subcategory count shows. With neither, the
            // video count with 0 shows.
            String text = total > 0 || categories == 0 ? count(R.plurals.grid_video_count, total, total) : "";
            if (categories > 0) {
                text = count(categoriesCount, categories, categories) + (total > 0 ? ", " + text : "");
            }
            final String totalText = text;
            headerCounter.setText(totalText);

            // A focused tile shows its place among the subcategories or among the videos.
            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Subcategories were added to the adapter before the videos, so positions
                    // below the category count are subcategories. With 3 of them, position 5 is
                    // video 3 of the total.
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (!hasFocus) {
                        headerCounter.setText(totalText);
                    } else if (position < categories) {
                        headerCounter.setText(count(currentCategoriesCount, categories, position + 1, categories));
                    } else {
                        headerCounter.setText(count(R.plurals.current_grid_video_count, total, position - categories + 1, total));
                    }
                }
            };

            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mActivity);
            for (final VideoCategory category : mActivity.mCategories) {
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A subcategory opens another listing of the same kind with its id, so
                        // categories nest one screen per level.
                        Intent intent = new Intent(mActivity, mActivity.isNetworks() ? NetworkListingActivity.class : CategoryListingActivity.class);
                        intent.putExtra("category_id", category.getId());
                        startActivity(intent);
                    }
                };
                if (mActivity.isNetworks()) {
                    adapter.addNetwork(category, focusChangeListener, clickListener);
                } else {
                    adapter.addCategory(category, focusChangeListener, clickListener);
                }
            }
            addVideos(adapter, mActivity.mVideos, focusChangeListener);

            // Four columns, so the endless listener asks for more once one of the last eight tiles
            // is visible.
            GridLayoutManager manager = new GridLayoutManager(mActivity, 4);
            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerView.setAdapter(adapter);

            // The first tile takes the focus once the grid is laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The holder is null when the grid has no tile at position 0. The listener
                    // removes itself after its first call either way.
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
                    if (holder != null) {
                        holder.itemView.requestFocus();
                    }
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(manager) {
                @Override
                public void onLoadMore() {
                    // Asks for the page at the current count, e.g. offset 20 after one full page,
                    // and stops once the total is reached.
                    if (mActivity.mVideos.size() < total) {
                        mActivity.loadVideos(mActivity.mVideos.size(), new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> videos) {
                                mActivity.mVideos.addAll(videos);
                                addVideos(adapter, videos, focusChangeListener);
                            }
                        });
                    }
                }
            });

            // An empty category hides the header and the grid and shows the empty text instead.
            if (categories == 0 && mActivity.mVideos.isEmpty()) {
                rootView.findViewById(R.id.video_library_header).setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                TextView empty = (TextView) rootView.findViewById(R.id.video_library_empty);
                empty.setText(R.string.video_library_nothing_here);
                empty.setVisibility(View.VISIBLE);
            }

            return rootView;
        }

        private String count(int pluralsId, int quantity, Object... args) {
            // The quantity picks the plural form, and args fill its placeholders: the count alone,
            // or the position and the total.
            return getResources().getQuantityString(pluralsId, quantity, args);
        }

        private void addVideos(VideoLibraryAdapter adapter, List<Video> videos, View.OnFocusChangeListener focusChangeListener) {
            for (final Video video : videos) {
                adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, VideoDetailsActivity.class);
                        intent.putExtra("video_id", video.getId());
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
