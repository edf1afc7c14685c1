/*
 * Snaps a horizontal RecyclerView so that the item starting nearest the row's left padding edge
 * lines up with it. Once a scroll that moved sideways comes to rest, it reports that item's
 * adapter position. The scroll listener added in attachToRecyclerView records horizontal movement
 * in mScrolled. On idle it finds the start view and calls the SnapListener. findSnapView and
 * calculateDistanceToFinalSnap choose the target and its distance, both measured through one
 * horizontal OrientationHelper cached per layout manager.
 */
package com.raltatia.ui.welcome;

import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Snaps the horizontal main menu so that an item starts at the row's left edge when a scroll
 * ends, and tells the listener which item that is.
 */
class MainMenuSnapHelper extends LinearSnapHelper {

    interface SnapListener {
        void onSnap(int position);
    }

    private final boolean mSnapLastItem;
    private final SnapListener mSnapListener;
    private OrientationHelper mHelper;
    private RecyclerView.LayoutManager mHelperLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Set by any onScrolled with a nonzero dx and cleared on idle, so a settle with no sideways
     * movement reports nothing.
     */
    private boolean mScrolled = false;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            mScrolled |= dx != 0;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && mScrolled) {
                mScrolled = false;
                View first = findStartView(recyclerView.getLayoutManager());
                if (first != null) {
                    mSnapListener.onSnap(recyclerView.getLayoutManager().getPosition(first));
                }
            }
        }

    };

    /**
     * @param snapLastItem whether the row is snapped once its last item is fully shown too; when
     *                     not, a row scrolled to its end stays there
     */
    MainMenuSnapHelper(boolean snapLastItem, SnapListener snapListener) {
        mSnapLastItem = snapLastItem;
        mSnapListener = snapListener;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView != null) {
            // The listener is taken off an earlier RecyclerView, so that view stops reporting
            // snaps once the helper moves to another or is detached with null.
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(mScrollListener);
        }
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        OrientationHelper helper = getHelper(layoutManager);
        // Example: an item whose decorated start is at 130 with a left padding of 10 gives {120,
        // 0}, a scroll of 120 pixels toward the end; a start left of the padding gives a negative
        // distance. The y distance is always 0 because the row is horizontal.
        return new int[]{helper.getDecoratedStart(targetView) - helper.getStartAfterPadding(), 0};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!mSnapLastItem) {
            // With snapLastItem off, a last item fully inside the padded end means the row is at
            // its end, and returning null leaves it there rather than pulling it back to align an
            // item's start. A last item that isn't laid out gives null here, and the snap goes
            // ahead.
            View last = layoutManager.findViewByPosition(layoutManager.getItemCount() - 1);
            if (last != null && getHelper(layoutManager).getDecoratedEnd(last) <= getHelper(layoutManager).getEndAfterPadding()) {
                return null;
            }
        }
        return findStartView(layoutManager);
    }

    /**
     * The shown item that starts closest to the row's left edge.
     */
    private View findStartView(RecyclerView.LayoutManager layoutManager) {
        OrientationHelper helper = getHelper(layoutManager);
        View closest = null;
        // The first child with the smallest distance wins ties, and with no children the method
        // returns null.
        int closestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            // Because the value is absolute, a child starting 30 pixels before the edge and one
            // starting 30 pixels after it count as equally close.
            int distance = Math.abs(helper.getDecoratedStart(child) - helper.getStartAfterPadding());
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = child;
            }
        }
        return closest;
    }

    private OrientationHelper getHelper(RecyclerView.LayoutManager layoutManager) {
        // Rebuilt only when a different layout manager is passed, so each measurement uses a
        // helper bound to the manager it reads.
        if (mHelperLayoutManager != layoutManager) {
            mHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            mHelperLayoutManager = layoutManager;
        }
        return mHelper;
    }
}
