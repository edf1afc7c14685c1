package com.raltatia.ui.channel;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Half the spacing on every side of each grid item, so neighbouring items are one spacing apart.
 */
class ChannelSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int mHalfSpace;

    ChannelSpaceItemDecoration(int space) {
        mHalfSpace = space / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mHalfSpace, mHalfSpace, mHalfSpace, mHalfSpace);
    }
}
