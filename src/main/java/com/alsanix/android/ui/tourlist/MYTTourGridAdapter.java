/*
 * Binds tour and tour-group items to grid rows, using one of two row layouts per item. The
 * RowWrapper class and both layout ids go to the base adapter, and getItemViewType picks the
 * layout for each position. Each RowWrapper looks up its child views once and applies the
 * palette's icons, colours, background and padding. updateRow then fills those views for one item,
 * resetting anything a recycled row may still show. The image loader, fade-in options and palette
 * are read from MYTApplication when the adapter is built, and the icon side for right-to-left text
 * is worked out on the first tour bind and then cached.
 */
package com.alsanix.android.ui.tourlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.widgets.MYTImageViewWithAspectRatio;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTTourGridAdapter extends JSACustomArrayAdapter<MYTTour, MYTTourGridAdapter.RowWrapper> {

    private final ImageLoader mImageLoader = MYTApplication.getImageLoader();
    private final DisplayImageOptions mFadeInOptions = MYTApplication.getFadeInImageLoaderOptions();
    private final MYTColorPalette mColorPalette = MYTApplication.getApplicationModel().getColorPalette();
    private final int mRotationY;
    /**
     * Null until the first tour item is bound; after that it holds whether icons go at the end of
     * the text (true) or the start (false) for every later row.
     */
    private Boolean mIsRTL;

    public MYTTourGridAdapter(Context context, List<? extends MYTTour> aObjects, int aRotationY) {
        // The order of this array is the order getItemViewTypeIds() is searched in
        // getItemViewType, so a layout's index there is its view type number.
        super(RowWrapper.class, context, new int[] {R.layout.tourgrid_tour_row, R.layout.tourgrid_group_row}, aObjects);
        mRotationY = aRotationY;
    }

    /**
     * Fills one row for one item, and must clear every value an earlier item could have left in a
     * reused row. A group sets only its tour count. A tour sets the point count, duration, price,
     * downloaded mark, distance and type. An item that is neither gets only its name and image.
     */
    @Override
    protected void updateRow(RowWrapper aRowWrapper, MYTTour anObject) {
        aRowWrapper.getTourNameTextView().setText(anObject.mName);

        // Clear any old image
        mImageLoader.cancelDisplayTask(aRowWrapper.getTourImageView());
        aRowWrapper.getTourImageView().setImageBitmap(null);
        aRowWrapper.getTourImageView().setBackgroundColor(Color.TRANSPARENT);
        // The selector foreground is removed here and added back only when a thumbnail exists, so
        // items without an image show no overlay.
        aRowWrapper.getTourFrameLayout().setForeground(null);

        if (anObject.mThumbImageLarge != null) {
            mImageLoader.displayImage(anObject.mThumbImageLarge, aRowWrapper.getTourImageView(), mFadeInOptions);
            aRowWrapper.getTourFrameLayout().setForeground(mColorPalette.getImageViewForegroundSelector());
        }

        if (anObject.isGroup()) {
            // The R.string.d_tours template is filled with the number of tours in the group, so a
            // group of 4 tours passes 4.
            aRowWrapper.getTourCountTextView().setText(String.format(getContext().getString(R.string.d_tours), anObject.getTours().size()));
        } else if (anObject.isTour()) {
            aRowWrapper.getPointCountTextView().setText(String.valueOf(anObject.mPointCount));
            aRowWrapper.getPointCountTextView().setContentDescription(String.format(getContext().getString(R.string.stops), anObject.mPointCount));
            String tourDuration = anObject.getFormattedTourDurationRange();
            aRowWrapper.getDurationTextView().setText(tourDuration);
            // An empty formatted range hides the duration view rather than leaving a blank gap.
            // Any other text shows it.
            aRowWrapper.getDurationTextView().setVisibility(tourDuration.equals("") ? View.GONE : View.VISIBLE);
            aRowWrapper.getDurationTextView().setContentDescription(anObject.getFormattedTourDurationRangeForContentDescription());

            aRowWrapper.getPriceTextView().setText(anObject.getFormattedPrice());
            boolean hasGlobalCouponBeenRedeemed = MYTApplication.getApplicationModel().hasUsedAppWideCoupon();
            // The price shows only when all six conditions hold: purchasable, not downloaded, not
            // purchased, its coupons not used, it has coupons, and the app-wide coupon not
            // redeemed. A purchasable tour with coupons is hidden once the app-wide coupon is
            // used, and also once the tour is downloaded.
            boolean showPrice =
                    anObject.isPurchasable() &&
                            !anObject.isDownloaded() &&
                            !anObject.isPurchased() &&
                            !anObject.mUsedCoupons &&
                            anObject.mHasCoupons &&
                            !hasGlobalCouponBeenRedeemed;
            aRowWrapper.getPriceTextView().setVisibility(showPrice ? View.VISIBLE : View.GONE);
            aRowWrapper.getDownloadedImageView().setVisibility(anObject.isDownloaded() ? View.VISIBLE : View.GONE);

            // The price frame hides only when both children are hidden. A downloaded tour keeps it
            // visible for the downloaded icon even though its price is gone.
            aRowWrapper.getPriceFrameLayout().setVisibility(
                    aRowWrapper.getDownloadedImageView().getVisibility() == View.GONE &&
                    aRowWrapper.getPriceTextView().getVisibility() == View.GONE ? View.GONE : View.VISIBLE);

            // Index 2 of getCompoundDrawables() is the right-hand drawable, so a layout that put
            // the icon on the right marks RTL. This must be read before the first
            // setCompoundDrawablesWithIntrinsicBounds call below replaces the layout's drawables,
            // and the cached value also keeps the unboxing at the mIsRTL checks from failing.
            if (mIsRTL == null) {
                mIsRTL = aRowWrapper.getDistanceTextView().getCompoundDrawables()[2] != null;
            }

            double distance = anObject.getDistance();
            // The units flag is true only when the default units are METRIC; any other unit asks
            // for the non-metric form.
            String formattedDistance = anObject.getFormattedDistance(MYTUtil.getDefaultDistanceUnits().equals(MYTUtil.DistanceUnits.METRIC));
            aRowWrapper.getDistanceTextView().setText(formattedDistance);
            // Only a distance of exactly 0 hides the view. Any other value, however small, shows
            // its formatted text.
            aRowWrapper.getDistanceTextView().setVisibility(distance == 0 ? View.GONE : View.VISIBLE);

            Drawable buttonDrawable;
            if (anObject.isDistanceIsReturn()) {
                buttonDrawable = mColorPalette.getDistanceReturnIcon();
            } else {
                buttonDrawable = mColorPalette.getDistanceOneWayIcon();
            }

            if (mIsRTL) {
                aRowWrapper.getDistanceTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, buttonDrawable, null);
            } else {
                aRowWrapper.getDistanceTextView().setCompoundDrawablesWithIntrinsicBounds(buttonDrawable, null, null, null);
            }

            MYTUtil.TourType tourType = anObject.getTourType();
            if (tourType != null) {
                aRowWrapper.getTourTypeTextView().setVisibility(View.VISIBLE);
                // The text is cleared first so a reused row does not keep the grade of an earlier
                // walking tour when this tour has no subtype.
                aRowWrapper.getTourTypeTextView().setText(null);
                buttonDrawable = mColorPalette.getTourTypeIcon(tourType);

                MYTUtil.WalkingTourSubType subType = anObject.getTourSubType();
                // A subtype replaces the type icon with its own icon and adds its grade. The grade
                // string resource is looked up and put into the R.string.grade_s template.
                if (subType != null) {
                    buttonDrawable = mColorPalette.getTourSubTypeIcon(subType);
                    aRowWrapper.getTourTypeTextView().setText(String.format(getContext().getString(R.string.grade_s), getContext().getString(subType.getGradeValue())));
                }

                if (mIsRTL) {
                    aRowWrapper.getTourTypeTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, buttonDrawable, null);
                } else {
                    aRowWrapper.getTourTypeTextView().setCompoundDrawablesWithIntrinsicBounds(buttonDrawable, null, null, null);
                }

            } else {
                aRowWrapper.getTourTypeTextView().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        MYTTour tour = getItem(position);
        if (tour.isGroup()) {
            return getItemViewTypeIds().indexOf(R.layout.tourgrid_group_row);
        } else {
            return getItemViewTypeIds().indexOf(R.layout.tourgrid_tour_row);
        }
    }

    /**
     * Holds the child views of one inflated row so updateRow can reach them without searching the
     * row on each bind.
     */
    public static class RowWrapper extends JSACustomRowWrapper {
        private TextView mTourNameTextView;
        private FrameLayout mTourFrameLayout;
        private MYTImageViewWithAspectRatio mTourImageView;
        private TextView mPointCountTextView;
        private TextView mDurationTextView;
        private TextView mDistanceTextView;
        private TextView mTourTypeTextView;
        private ImageView mDownloadedImageView;
        private TextView mPriceTextView;
        private FrameLayout mPriceFrameLayout;
        private TextView mTourCountTextView;

        /**
         * Looks up the row's views and applies the palette's fixed styling once per inflated row.
         * updateRow then only sets content that changes per item.
         */
        public RowWrapper(View aRow) {
            super(aRow);

            mTourNameTextView = (TextView)getRow().findViewById(R.id.tour_name_textview);
            mTourFrameLayout = (FrameLayout)getRow().findViewById(R.id.tour_framelayout);
            mTourImageView = (MYTImageViewWithAspectRatio)getRow().findViewById(R.id.tour_imageview);
            // Used without a null check, so every row layout used with this wrapper must contain
            // tour_imageview.
            mTourImageView.setThumbLargeRatio();

            mPointCountTextView = (TextView)getRow().findViewById(R.id.point_count_textview);
            mDurationTextView = (TextView)getRow().findViewById(R.id.duration_textview);
            mDistanceTextView = (TextView)getRow().findViewById(R.id.distance_textview);
            mTourTypeTextView = (TextView)getRow().findViewById(R.id.tour_type_textview);
            mPriceFrameLayout = (FrameLayout)getRow().findViewById(R.id.tour_price_framelayout);
            mPriceTextView = (TextView)getRow().findViewById(R.id.tour_price_textview);
            mDownloadedImageView = (ImageView)getRow().findViewById(R.id.tour_downloaded_imageview);
            mTourCountTextView = (TextView)getRow().findViewById(R.id.tour_count_textview);

            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            mTourNameTextView.setTextColor(colorPalette.getTextColor());
            aRow.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            int paddingInPixels = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
            // Padding of 16 dp is converted to pixels for the current display and applied on all
            // four sides of the row.
            aRow.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);

            // RTL layout is detected from the point count view and reused for the duration view
            boolean isRTL = false;
            // findViewById returns null for ids absent from the inflated layout, so each optional
            // view is checked before it is styled.
            if (mPointCountTextView != null) {
                isRTL = mPointCountTextView.getCompoundDrawables()[2] != null;
                if (isRTL) {
                    // The palette icon goes back on the same side the layout used, replacing the
                    // layout's placeholder drawable.
                    mPointCountTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorPalette.getPointCountIcon(), null);
                } else {
                    mPointCountTextView.setCompoundDrawablesWithIntrinsicBounds(colorPalette.getPointCountIcon(), null, null, null);
                }
                mPointCountTextView.setTextColor(colorPalette.getSecondaryColor());
            }

            if (mDurationTextView != null) {
                if (isRTL) {
                    mDurationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorPalette.getDurationIcon(), null);
                } else {
                    mDurationTextView.setCompoundDrawablesWithIntrinsicBounds(colorPalette.getDurationIcon(), null, null, null);
                }
                mDurationTextView.setTextColor(colorPalette.getSecondaryColor());
            }

            if (mDownloadedImageView != null) {
                mDownloadedImageView.setImageDrawable(colorPalette.getTourDownloadedIcon());
            }

            if (mPriceTextView != null) {
                mPriceTextView.setTextColor(colorPalette.getSecondaryColor());
            }

            if (mTourCountTextView != null) {
                mTourCountTextView.setTextColor(colorPalette.getSecondaryColor());
            }

            if (mDistanceTextView != null) {
                mDistanceTextView.setTextColor(colorPalette.getSecondaryColor());
            }

            if (mTourTypeTextView != null) {
                mTourTypeTextView.setTextColor(colorPalette.getSecondaryColor());
            }
        }

        /**
         * Each getter repeats the lookup if its field is null and still returns null when the view
         * is not in this row's layout. Callers must only use views that the item's layout
         * contains, as updateRow does by reading tour views only for tours.
         */
        public TextView getTourNameTextView() {
            if (mTourNameTextView == null) {
                mTourNameTextView = (TextView)getRow().findViewById(R.id.tour_name_textview);
            }
            return mTourNameTextView;
        }

        public ImageView getTourImageView() {
            if (mTourImageView == null) {
                mTourImageView = (MYTImageViewWithAspectRatio)getRow().findViewById(R.id.tour_imageview);
            }
            return mTourImageView;
        }

        public FrameLayout getTourFrameLayout() {
            if (mTourFrameLayout == null) {
                mTourFrameLayout = (FrameLayout)getRow().findViewById(R.id.tour_framelayout);
            }
            return mTourFrameLayout;
        }

        public TextView getPointCountTextView() {
            if (mPointCountTextView == null) {
                mPointCountTextView = (TextView)getRow().findViewById(R.id.point_count_textview);
            }
            return mPointCountTextView;
        }

        public TextView getDurationTextView() {
            if (mDurationTextView == null) {
                mDurationTextView = (TextView)getRow().findViewById(R.id.duration_textview);
            }
            return mDurationTextView;
        }

        public TextView getDistanceTextView() {
            if (mDistanceTextView == null) {
                mDistanceTextView = (TextView)getRow().findViewById(R.id.distance_textview);
            }
            return mDistanceTextView;
        }

        public TextView getTourTypeTextView() {
            if (mTourTypeTextView == null) {
                mTourTypeTextView = (TextView)getRow().findViewById(R.id.tour_type_textview);
            }
            return mTourTypeTextView;
        }

        public ImageView getDownloadedImageView() {
            if (mDownloadedImageView == null) {
                mDownloadedImageView = (ImageView)getRow().findViewById(R.id.tour_downloaded_imageview);
            }
            return mDownloadedImageView;
        }

        public TextView getPriceTextView() {
            if (mPriceTextView == null) {
                mPriceTextView = (TextView)getRow().findViewById(R.id.tour_price_textview);
            }
            return mPriceTextView;
        }

        public FrameLayout getPriceFrameLayout() {
            if (mPriceFrameLayout == null) {
                mPriceFrameLayout = (FrameLayout)getRow().findViewById(R.id.tour_price_framelayout);
            }
            return mPriceFrameLayout;
        }

        public TextView getTourCountTextView() {
            if (mTourCountTextView == null) {
                mTourCountTextView = (TextView)getRow().findViewById(R.id.tour_count_textview);
            }
            return mTourCountTextView;
        }

    }
}
