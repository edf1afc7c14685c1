package com.raltatia.ui.video;

import android.support.v7.widget.RecyclerView;

/**
 * Asks for more once the grid shows one of its last two rows. It asks again only after the items
 * grew, so a page is asked for once however often the grid scrolls meanwhile.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private final GridLayoutManager mManager;
    private int mAskedAtCount = -1;

    public EndlessRecyclerOnScrollListener(GridLayoutManager manager) {
        mManager = manager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = mManager.getItemCount();
        if (count > mAskedAtCount
                && mManager.findLastVisibleItemPosition() >= count - 2 * mManager.getSpanCount()) {
            mAskedAtCount = count;
            onLoadMore();
        }
    }

    public abstract void onLoadMore();
}
