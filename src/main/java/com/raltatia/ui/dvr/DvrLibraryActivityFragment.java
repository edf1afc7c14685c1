/*
 * Builds the tab strip from the parallel TABS and TAB_TITLES arrays, keeping each tab's status as
 * its tag, and draws the list for one status at a time with showItems. showItems rebuilds the item
 * views from DvrProvider's requests and stores the shown status in the arguments, which
 * newInstance also fills, so a view rebuilt from the back stack starts on the last tab shown. An
 * item click swaps the details fragment in through the back stack.
 */
package com.raltatia.ui.dvr;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.model.DvrStatus;

/**
 * The tabbed list of the DVR library: the usage, then a tab per status with its recordings. The
 * failed tab is there only when a recording failed. Choosing a recording opens its details.
 */
public class DvrLibraryActivityFragment extends Fragment {

    private static final String ARG_HAS_FAILED_REQUESTS = "has_failed_requests";
    private static final String ARG_SELECTED_TAB = "selected_tab";

    /**
     * TABS and TAB_TITLES match by index; a new status needs an entry at the same place in both.
     */
    private static final DvrStatus[] TABS = {DvrStatus.READY, DvrStatus.RECORDING, DvrStatus.PENDING, DvrStatus.FAILED};
    private static final int[] TAB_TITLES = {R.string.dvr_tab_ready, R.string.dvr_tab_recording, R.string.dvr_tab_pending, R.string.dvr_tab_failed};

    /**
     * View references, set in onCreateView and cleared in onDestroyView, so showItems works only
     * while the view exists.
     */
    private LinearLayout mItems;
    private TextView mEmptyTab;

    public static DvrLibraryActivityFragment newInstance(boolean hasFailedRequests, DvrStatus selectedTab) {
        DvrLibraryActivityFragment fragment = new DvrLibraryActivityFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_HAS_FAILED_REQUESTS, hasFailedRequests);
        args.putSerializable(ARG_SELECTED_TAB, selectedTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dvr_library, container, false);
        ((TextView) view.findViewById(R.id.dvr_usage)).setText(DvrUsage.getInstance(getActivity()).getText());
        mItems = (LinearLayout) view.findViewById(R.id.dvr_items);
        mEmptyTab = (TextView) view.findViewById(R.id.dvr_empty_tab);

        TabLayout tabs = (TabLayout) view.findViewById(R.id.dvr_tabs);
        boolean hasFailedRequests = getArguments().getBoolean(ARG_HAS_FAILED_REQUESTS);
        // Null if none was given; then no tab matches and the fallback below selects the first.
        DvrStatus selectedTab = (DvrStatus) getArguments().getSerializable(ARG_SELECTED_TAB);
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] != DvrStatus.FAILED || hasFailedRequests) {
                // The second argument selects the tab whose status matches the one asked for.
                tabs.addTab(tabs.newTab().setText(TAB_TITLES[i]).setTag(TABS[i]), TABS[i] == selectedTab);
            }
        }
        // A tab asked for that isn't there (failed, with nothing failed) leaves the first one.
        if (tabs.getSelectedTabPosition() < 0) {
            tabs.getTabAt(0).select();
        }
        // Registered after the tabs are added and selected, so setting them up doesn't call
        // showItems; the explicit call below draws the first list once.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showItems((DvrStatus) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        showItems((DvrStatus) tabs.getTabAt(tabs.getSelectedTabPosition()).getTag());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // On the back stack the fragment outlives its view, so the view references are dropped
        // with it.
        mItems = null;
        mEmptyTab = null;
    }

    private void showItems(DvrStatus status) {
        // Kept, so coming back from the details shows the same tab.
        getArguments().putSerializable(ARG_SELECTED_TAB, status);

        mItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Every request is scanned and filtered by status, in the order the provider's map gives.
        for (final Dvr dvr : DvrProvider.getInstance().getRequests().values()) {
            if (dvr.getStatus() != status) {
                continue;
            }
            View item = inflater.inflate(R.layout.dvr_library_item, mItems, false);
            ((TextView) item.findViewById(R.id.dvr_item_name)).setText(dvr.getEvent().getName());
            ((TextView) item.findViewById(R.id.dvr_item_info)).setText(getString(R.string.dvr_item_info,
                    dvr.getChannel().getName(),
                    DateUtils.formatDateTime(getActivity(), dvr.getEvent().getStart() * 1000L,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL)));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // R.id.container belongs to the host layout; addToBackStack lets Back bring
                    // this list back, rebuilt through onCreateView on the stored tab.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, DvrItemDetailsFragment.newInstance(dvr.getEvent().getId()))
                            .addToBackStack(null)
                            .commit();
                }
            });
            mItems.addView(item);
        }
        // The empty-tab text shows only when no recording matched the status.
        mEmptyTab.setVisibility(mItems.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
