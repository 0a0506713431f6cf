/*
 * Binds each stored collection to one card-style cell: the base adapter passes a row wrapper and
 * its MYTDbCollection to updateRow, which writes the name and starts loading the list image.
 * RowWrapper looks up the cell's views once and styles the card from the app colour palette.
 * updateRow resets the image, background and foreground before each bind, so nothing from an
 * earlier bind of the same views remains. The image loader, fade-in options and palette are read
 * once in the constructor and shared by every row.
 */
package com.alsanix.android.ui.collectionlist;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.ui.widgets.MYTImageViewWithAspectRatio;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTCollectionsGridAdapter extends JSACustomArrayAdapter<MYTDbCollection, MYTCollectionsGridAdapter.RowWrapper> {

    /**
     * Taken from the application in the constructor and reused for every bind, so all rows share
     * one loader.
     */
    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mFadeInOptions;
    private final MYTColorPalette mColorPalette;





    // ======================================================
    // PUBLIC INTERFACE
    // ======================================================

    public MYTCollectionsGridAdapter(Context context, List<? extends MYTDbCollection> collections) {
        super(RowWrapper.class, context, R.layout.collections_row, collections);
        mImageLoader = MYTApplication.getImageLoader();
        mFadeInOptions = MYTApplication.getFadeInImageLoaderOptions();
        mColorPalette = MYTApplication.getApplicationModel().getColorPalette();
    }





    // ======================================================
    // TO IMPLEMENT
    // ======================================================

    @Override
    protected void updateRow(RowWrapper rowWrapper, MYTDbCollection collection) {
        // Only the name is set on every bind; the text colour is applied once, in the RowWrapper
        // constructor.
        rowWrapper.getTourNameTextView().setText(collection.getName());

        // Cancels any load still pending for this image view so a slower request from an earlier
        // bind cannot finish and overwrite the new collection's image.
        mImageLoader.cancelDisplayTask(rowWrapper.getTourImageView());
        rowWrapper.getTourImageView().setImageBitmap(null);
        rowWrapper.getTourImageView().setBackgroundColor(Color.TRANSPARENT);
        // Clearing the foreground here means a collection without a list URL shows no press
        // overlay.
        rowWrapper.getTourFrameLayout().setForeground(null);
        // With no URL the image stays empty on a transparent background.
        if (collection.getCollectionListUrl() != null) {
            mImageLoader.displayImage(collection.getCollectionListUrl(), rowWrapper.getTourImageView(), mFadeInOptions);
            // The palette's selector is drawn over the image only when an image is requested.
            rowWrapper.getTourFrameLayout().setForeground(mColorPalette.getImageViewForegroundSelector());
        }
    }





    // ======================================================
    // PRIVATE CLASSES
    // ======================================================

    public static class RowWrapper extends JSACustomRowWrapper {

        private TextView mTourNameTextView;
        private MYTImageViewWithAspectRatio mTourImageView;
        private FrameLayout mTourFrameLayout;




        /**
         * Fetches the cell's views, sets the image aspect ratio and applies the text colour,
         * background selector and padding; these are set only here, so updateRow never changes
         * them.
         */
        public RowWrapper(View base) {
            super(base);
            mTourNameTextView = (TextView) getRow().findViewById(R.id.collections_name_textview);
            mTourFrameLayout = (FrameLayout) getRow().findViewById(R.id.collections_framelayout);
            mTourImageView = (MYTImageViewWithAspectRatio) getRow().findViewById(R.id.collections_imageview);
            // The image view is used right after lookup, so the row layout must contain
            // collections_imageview.
            mTourImageView.setThumbLargeRatio();

            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            mTourNameTextView.setTextColor(colorPalette.getTextColor());
            base.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());

            // Equal padding of 16 dips, converted to pixels for the current screen, on all four
            // sides of the card.
            int cardPadding = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
            base.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        }





        // ======================================================
        // GETTERS AND SETTERS
        // ======================================================

        public TextView getTourNameTextView() {
            // Falls back to a fresh lookup on the row when the cached field is null; the other two
            // getters do the same.
            if (mTourNameTextView == null) {
                mTourNameTextView = (TextView) getRow().findViewById(R.id.collections_name_textview);
            }
            return mTourNameTextView;
        }

        public ImageView getTourImageView() {
            if (mTourImageView == null) {
                mTourImageView = (MYTImageViewWithAspectRatio) getRow().findViewById(R.id.collections_imageview);
            }
            return mTourImageView;
        }

        public FrameLayout getTourFrameLayout() {
            if (mTourFrameLayout == null) {
                mTourFrameLayout = (FrameLayout) getRow().findViewById(R.id.collections_framelayout);
            }
            return mTourFrameLayout;
        }
    }
}
