/*
 * Fills the rows of the map's item-selection list from MyClusterItem objects, showing each item's
 * name and an image loaded from its URL through the application's Universal Image Loader.
 * RowWrapper looks up and styles a row's views when the row is built, and updateRow sets the title
 * and image for the given item.
 */
package com.alsanix.android.ui.collectionmap;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTMapCollectionItemSelectionDialogAdapter extends JSACustomArrayAdapter<MYTCollectionMapFragment.MyClusterItem, MYTMapCollectionItemSelectionDialogAdapter.RowWrapper> {

    private final ImageLoader mImageLoader;

    /*****************************************************************
     * PUBLIC METHODS
     *****************************************************************/

    public MYTMapCollectionItemSelectionDialogAdapter(Context context, ArrayList<MYTCollectionMapFragment.MyClusterItem> items) {
        // The row layout must contain the R.id.imageview and R.id.title views that RowWrapper
        // looks up.
        super(RowWrapper.class, context, R.layout.dialog_tour_selection_row, items);

        // Image loader
        mImageLoader = MYTApplication.getImageLoader();
    }

    /*****************************************************************
     * OVERRIDDEN METHODS
     *****************************************************************/

    @Override
    protected void updateRow(RowWrapper rowWrapper, MYTCollectionMapFragment.MyClusterItem baseItem) {
        // Title
        rowWrapper.mTitleTextView.setText(baseItem.mName);

        // Update the image
        rowWrapper.mImageView.setImageDrawable(null);
        // Clearing the drawable first keeps a row that showed another item from displaying that
        // item's picture while this URL loads.
        mImageLoader.displayImage(baseItem.mImageUrl, rowWrapper.mImageView);
    }

    /*****************************************************************
     * INNER STATIC MEMBER CLASSES
     *****************************************************************/

    public static class RowWrapper extends JSACustomRowWrapper {

        /*****************************************************************
         * PRIVATE MEMBERS
         *****************************************************************/

        private final TextView mTitleTextView;
        private final ImageView mImageView;

        /*****************************************************************
         * CONSTRUCTOR
         *****************************************************************/

        public RowWrapper(View parent) {
            // The background selector, the padding of 16dp on the sides and 8dp top and bottom,
            // and the title colour all come from the palette. They are applied once, when the
            // row's wrapper is built.
            super(parent);

            mImageView = (ImageView) parent.findViewById(R.id.imageview);
            mTitleTextView = (TextView) parent.findViewById(R.id.title);

            // Background
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            parent.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            int sidePaddingPixels = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
            int topBottomPaddingPixels = JSADimensionUtil.getPixelsForDips(8, MYTApplication.getContext());
            parent.setPadding(sidePaddingPixels, topBottomPaddingPixels, sidePaddingPixels, topBottomPaddingPixels);

            // Text color
            mTitleTextView.setTextColor(colorPalette.getTextColor());
        }
    }
}
