package com.raltatia.ui.video;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The grid of the video library and of the channel list, moved through with the remote's arrows.
 */
public class GridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * A tile that takes the focus is scrolled into view at once, not smoothly: a layout pass that
     * came before a smooth scroll had moved it in would drop the focused tile, and the focus with
     * it.
     */
    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        return super.requestChildRectangleOnScreen(parent, child, rect, true, focusedChildVisible);
    }
}
