/*
 * Offsets grid items so that neighbours are separated by a fixed spacing, giving each column an
 * equal share of the horizontal gaps so that all columns keep the same width.
 */
package com.quadarix.app.mono.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * GridSpacingItemDecoration : This Class is use for Add spacing GridLayoutManager
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // Deriving the column from the adapter position assumes that every item fills exactly one
        // span.
        int column = position % spanCount; // item column

        if (includeEdge) {
            // With 3 spans and spacing 30: column 0 gets left 30 and right 10, column 1 gets 20
            // and 20, and column 2 gets 10 and 30, so each inner gap is 10+20=30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            // Only the first row gets top spacing, and every row gets bottom spacing, so each
            // vertical gap is exactly one spacing.
            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // With 3 spans and spacing 30: column 0 gets 0 and 20, column 1 gets 10 and 10, and
            // column 2 gets 20 and 0, so the outer edges get nothing and each inner gap is 30.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}
