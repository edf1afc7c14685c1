/*
 * Spaces the horizontal main menu's items apart by giving every item but the first a left offset
 * of the given spacing.
 */
package com.raltatia.ui.welcome;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the given spacing between the main menu's items.
 */
class MainMenuItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpacing;

    MainMenuItemDecoration(int spacing) {
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0 gets no offset, and so does a view with no adapter position (-1), so the row
        // never starts with empty space.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = mSpacing;
        }
    }
}
