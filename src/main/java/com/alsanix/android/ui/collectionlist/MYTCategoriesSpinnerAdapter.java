/*
 * Adapts the shared category list for a Spinner. Position p maps to list index p-1, and position 0
 * is a null item shown as "All categories". getView draws the closed spinner with no checkmark and
 * with the palette's arrow. getDropDownView draws each open row, checking the selected category.
 * Both go through bindRow for the text, colour and padding. setSelectedCategory stores a new
 * choice and redraws, so the checkmark follows it.
 */
package com.alsanix.android.ui.collectionlist;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.util.MYTColorPalette;

import java.util.ArrayList;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;

/**
 * Spinner of the collection item categories. Position 0 is "All categories" and the category at
 * list index n sits at position n+1; with no categories the spinner is empty.
 */
public class MYTCategoriesSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    /** Shared with the activity, which refills it, so the count is read from it on every call. */
    private final ArrayList<MYTDbCategory> mCategories;
    /**
     * Null means "All categories" is the selection; only getDropDownView reads it.
     */
    @Nullable
    private MYTDbCategory mSelectedCategory;

    public MYTCategoriesSpinnerAdapter(Context context, ArrayList<MYTDbCategory> categories, @Nullable MYTDbCategory selectedCategory) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mCategories = categories;
        mSelectedCategory = selectedCategory;
    }

    /**
     * notifyDataSetChanged makes the spinner redraw its rows, so the checked state follows the new
     * selection.
     */
    public void setSelectedCategory(@Nullable MYTDbCategory selectedCategory) {
        mSelectedCategory = selectedCategory;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Adds one for the "All categories" row, so 3 categories give a count of 4. When
        // JSAArrayUtil.isEmpty reports the list empty, the count is 0 rather than 1, so no lone
        // "All categories" row appears.
        return JSAArrayUtil.isEmpty(mCategories) ? 0 : mCategories.size() + 1;
    }

    /**
     * @return the category, or null for the "All categories" row
     */
    @Override
    @Nullable
    public MYTDbCategory getItem(int position) {
        // Position 0 gives null; other positions shift down one, so position 3 returns
        // mCategories.get(2).
        return position == 0 ? null : mCategories.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        MYTDbCategory category = getItem(position);
        // Both the "All categories" row and a category without an id give -1.
        return category == null || category.getId() == null ? -1 : category.getId();
    }

    /**
     * The closed spinner: the current category with the categories arrow.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView textView = bindRow(position, convertView, parent);
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // bindRow may reuse convertView, so the unchecked state is set on every call rather than
        // assumed.
        textView.setChecked(false);
        // Without a palette, the background and the arrow are left as they are.
        if (colorPalette != null) {
            textView.setBackgroundDrawable(null);
            // The third argument is the right side, so the arrow sits after the text at its
            // intrinsic size.
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorPalette.getCategoriesArrowIcon(), null);
        }
        return textView;
    }

    /**
     * The open list, with the selected category's row checked.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        CheckedTextView textView = bindRow(position, convertView, parent);
        MYTDbCategory category = getItem(position);
        // With no selection, only the null "All categories" row is checked. Otherwise the ids are
        // compared by value, and the null row never matches.
        textView.setChecked(mSelectedCategory == null ? category == null
                : category != null && mSelectedCategory.getId().equals(category.getId()));
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        if (colorPalette != null) {
            textView.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            // Clears the arrow so that the open rows show none.
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        return textView;
    }

    /**
     * Reuses convertView when it is given, or else inflates categories_row without attaching it,
     * since the spinner adds the row itself. It then sets the text, the palette text colour and 8
     * dips of padding on every side.
     */
    private CheckedTextView bindRow(int position, View convertView, ViewGroup parent) {
        // The row layout is a single CheckedTextView
        CheckedTextView textView = (CheckedTextView) (convertView != null ? convertView
                : mLayoutInflater.inflate(R.layout.categories_row, parent, false));
        MYTDbCategory category = getItem(position);
        // A null item is position 0, shown with the all_categories string.
        textView.setText(category == null ? mContext.getString(R.string.all_categories) : category.getName());
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        if (colorPalette != null) {
            textView.setTextColor(colorPalette.getTextColorSelector());
        }
        int paddingPixels = JSADimensionUtil.getPixelsForDips(8, MYTApplication.getContext());
        textView.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
        return textView;
    }
}
