/*
 * Binds each category to a checkable row of the categories dialog. The constructor gives the base
 * adapter RowWrapper.class and the categories_row layout. updateRow then sets each row's name and
 * asks isSelected whether its box is ticked. RowWrapper styles its row from the application's
 * colour palette and fixed dip paddings.
 */
package com.alsanix.android.ui.collectionlist;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckedTextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.util.MYTColorPalette;

import java.util.ArrayList;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * Rows of the categories dialog. The list starts with the synthetic "All categories" entry (id
 * -1), which is the checked row while no category is selected.
 */
public class MYTCategoriesDialogAdapter extends JSACustomArrayAdapter<MYTDbCategory, MYTCategoriesDialogAdapter.RowWrapper> {

    /**
     * May be null. It is matched by id, not by reference, so a different instance of the same
     * category still checks its row.
     */
    private final MYTDbCategory mSelectedCategory;

    public MYTCategoriesDialogAdapter(FragmentActivity activity, ArrayList<MYTDbCategory> categories, MYTDbCategory selectedCategory) {
        super(RowWrapper.class, activity, R.layout.categories_row, categories);
        mSelectedCategory = selectedCategory;
    }

    @Override
    protected void updateRow(RowWrapper rowWrapper, MYTDbCategory category) {
        rowWrapper.mNameTextView.setText(category.getName());
        rowWrapper.mNameTextView.setChecked(isSelected(category));
    }

    /**
     * With no selection, only the row with id -1 is checked. The null test comes first because
     * comparing with -1 unboxes the id.
     */
    private boolean isSelected(MYTDbCategory category) {
        if (mSelectedCategory == null) {
            return category.getId() != null && category.getId() == -1;
        }
        // A selected category with a null id checks no row. Otherwise equals compares the boxed
        // ids by value, so two distinct objects with id 7 match.
        return mSelectedCategory.getId() != null && mSelectedCategory.getId().equals(category.getId());
    }

    public static class RowWrapper extends JSACustomRowWrapper {

        private final CheckedTextView mNameTextView;

        public RowWrapper(View parent) {
            super(parent);
            mNameTextView = (CheckedTextView) parent.findViewById(R.id.category_textview);

            // The palette's selectors have a checked state, so the selected row shows in the
            // pressed colours.
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            mNameTextView.setTextColor(colorPalette.getTextColorSelector());
            mNameTextView.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            // 16 dips at the sides and 12 at top and bottom, converted to pixels for the current
            // screen density.
            int sidePaddingPixels = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
            int topBottomPaddingPixels = JSADimensionUtil.getPixelsForDips(12, MYTApplication.getContext());
            mNameTextView.setPadding(sidePaddingPixels, topBottomPaddingPixels, sidePaddingPixels, topBottomPaddingPixels);
        }
    }
}
