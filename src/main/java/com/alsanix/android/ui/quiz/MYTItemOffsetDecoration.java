package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same offset on every side of each item, so neighbouring answers are two offsets apart
 * and the outer ones one offset from the edge.
 */
public class MYTItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int mItemOffset;

    /**
     * @param itemOffsetId dimension resource of the offset, read in pixels
     */
    public MYTItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
        // Read once here; getDimensionPixelSize rounds to whole pixels and makes a non-zero size
        // at least one pixel.
        mItemOffset = context.getResources().getDimensionPixelSize(itemOffsetId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Overwrites whatever the superclass set; with an offset of 8px two neighbouring items sit
        // 16px apart.
        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
    }
}
