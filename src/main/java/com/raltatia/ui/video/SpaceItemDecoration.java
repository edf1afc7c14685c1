package com.raltatia.ui.video;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps the given space between the tiles of a grid: half of it on each side of every tile.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mHalfSpacing;

    public SpaceItemDecoration(int spacingPx) {
        mHalfSpacing = spacingPx / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mHalfSpacing, mHalfSpacing, mHalfSpacing, mHalfSpacing);
    }
}
