/*
 * Binds a list of tours and tour groups to two row layouts: a tour row and a group row.
 * getItemViewType picks the layout for each item, and RowWrapper finds and styles that layout's
 * views once. updateRow then fills in the name, thumbnail and either the group's tour count or the
 * tour's stats, price and type icons. For tour rows, updateRow ends by calling
 * calculateIconRowWidth. That method adds up the widths of the icon row's views in display order
 * and hides the view that overflows the screen and every view after it. updateRow sets these views
 * visible again each time a recycled row is rebound.
 */
package com.alsanix.android.ui.tourlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTTourListAdapter extends JSACustomArrayAdapter<MYTTour, MYTTourListAdapter.RowWrapper>
{
	public final static String TAG = "MYTTourListAdapter";

	/**
	 * Null until the first tour row is bound. It is then read from that row's distance view and
	 * used for all later rows.
	 */
	private Boolean mIsRTL;
	private final ImageLoader mImageLoader;
	/**
	 * Image loader display options used for every thumbnail load in this adapter.
	 */
	private final DisplayImageOptions mFadeInOptions;
	private final MYTColorPalette mColorPalette;

	public MYTTourListAdapter(Context context, List<? extends MYTTour> tours)
	{
		// The two layout ids match the two view types that getItemViewType chooses between.
		super(MYTTourListAdapter.RowWrapper.class, context, new int[]{R.layout.tourlist_tour_row, R.layout.tourlist_group_row}, tours);

		mImageLoader = MYTApplication.getImageLoader();
		mFadeInOptions = MYTApplication.getFadeInImageLoaderOptions();
		mColorPalette = MYTApplication.getApplicationModel().getColorPalette();
	}

	@Override
	protected void updateRow(RowWrapper wrapper, MYTTour tour)
	{
		wrapper.getTourNameTextView().setText(tour.mName);

		// clear the image, its background and the FrameLayout's foreground before loading
		mImageLoader.cancelDisplayTask(wrapper.getTourImageView());
		// Together with the cancel above, these resets stop a recycled row from showing the
		// previous tour's image or overlay. This covers the time while the new image loads, and
		// tours that have no thumbnail at all.
		wrapper.getTourImageView().setImageBitmap(null);
		wrapper.getTourImageView().setBackgroundColor(Color.TRANSPARENT);
		wrapper.getTourFrameLayout().setForeground(null);

		if(tour.mThumbImageSmall != null)
		{
			mImageLoader.displayImage(tour.mThumbImageSmall, wrapper.getTourImageView(), mFadeInOptions);
			// The foreground selector overlay is only set when there is a thumbnail to sit on top
			// of.
			wrapper.getTourFrameLayout().setForeground(mColorPalette.getImageViewForegroundSelector());
		}

		if(tour.isGroup())
		{
			// The group count is the size of the child tour list. For example, a group of 3 tours
			// formats R.string.d_tours with 3.
			wrapper.getTourCountTextView().setText(String.format(getContext().getString(R.string.d_tours), tour.getTours().size()));
		}
		if(tour.isTour())
		{
			wrapper.getPointCountTextView().setText(String.valueOf(tour.mPointCount));
			// This view is set visible here on every bind because calculateIconRowWidth may have
			// hidden it for an earlier tour in this recycled row.
			wrapper.getPointCountTextView().setVisibility(View.VISIBLE);
			wrapper.getPointCountTextView().setContentDescription(String.format(getContext().getString(R.string.stops), tour.mPointCount));
			String duration = tour.getFormattedTourDurationRange();
			wrapper.getDurationTextView().setText(duration);
			// An empty duration string hides the view. It then adds no width in
			// calculateIconRowWidth.
			wrapper.getDurationTextView().setVisibility(duration.equals("") ? View.GONE : View.VISIBLE);
			wrapper.getDurationTextView().setContentDescription(tour.getFormattedTourDurationRangeForContentDescription());

			wrapper.getPriceTextView().setText(tour.getFormattedPrice());

			// Once the app-wide coupon has been used, the price is hidden on every tour row.
			boolean hasUsedAppWideCoupon = MYTApplication.getApplicationModel().hasUsedAppWideCoupon();

			// show the price only if the tour can be bought, isn't downloaded or purchased yet,
			// and has a coupon that hasn't been used
			boolean showPrice = (tour.isPurchasable() && !tour.isDownloaded() && !tour.isPurchased()) && !tour.mUsedCoupons && tour.mHasCoupons && !hasUsedAppWideCoupon;

			wrapper.getPriceTextView().setVisibility(showPrice ? View.VISIBLE : View.GONE);
			wrapper.getDownloadedImageView().setVisibility((tour.isDownloaded() ? View.VISIBLE : View.GONE));

			// The price container is hidden only when both of its children are gone. For example,
			// a downloaded tour shows the downloaded icon, and showPrice is false because of
			// isDownloaded, so the container stays visible for the icon alone.
			wrapper.getPriceFrameLayout().setVisibility((wrapper.getDownloadedImageView().getVisibility() == View.GONE && wrapper.getPriceTextView().getVisibility() == View.GONE ? View.GONE : View.VISIBLE));

			// set whether this is a RTL layout so that the drawable's can render correctly
			if(mIsRTL == null)
			{
				// Index 2 of getCompoundDrawables is the right-hand drawable. A right drawable
				// already in the layout is taken to mean RTL.
				mIsRTL = wrapper.getDistanceTextView().getCompoundDrawables()[2] != null;
			}

			double distance = tour.getDistance();
			// Passes true for metric formatting when the default distance units are METRIC.
			String distanceText = tour.getFormattedDistance(MYTUtil.getDefaultDistanceUnits().equals(MYTUtil.DistanceUnits.METRIC));
			wrapper.getDistanceTextView().setText(distanceText);
			// The text is still set when the distance is zero, but the view is hidden.
			wrapper.getDistanceTextView().setVisibility((distance == 0 ? View.GONE : View.VISIBLE));

			Drawable distanceIcon = tour.isDistanceIsReturn() ? mColorPalette.getDistanceReturnIcon() : mColorPalette.getDistanceOneWayIcon();

			// The one-way or return icon goes on the right for RTL and on the left otherwise,
			// matching the side detected above.
			if(mIsRTL)
			{
				wrapper.getDistanceTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, distanceIcon, null);
			}
			else
			{
				wrapper.getDistanceTextView().setCompoundDrawablesWithIntrinsicBounds(distanceIcon, null, null, null);
			}

			MYTUtil.TourType tourType = tour.getTourType();
			if(tourType == null)
			{
				wrapper.getTourTypeTextView().setVisibility(View.GONE);
			}
			else
			{
				wrapper.getTourTypeTextView().setVisibility(View.VISIBLE);
				// The text is cleared first so a grade from a previously bound tour does not
				// remain when this tour has no subtype.
				wrapper.getTourTypeTextView().setText(null);
				Drawable iconDrawable = mColorPalette.getTourTypeIcon(tourType);
				MYTUtil.WalkingTourSubType walkingTourSubType = tour.getTourSubType();
				if(walkingTourSubType != null)
				{
					// A walking subtype replaces the general tour type icon and adds a grade label
					// built from the subtype's grade string resource.
					iconDrawable = mColorPalette.getTourSubTypeIcon(walkingTourSubType);
					String gradeString = String.format(getContext().getString(R.string.grade_s), getContext().getString(walkingTourSubType.getGradeValue()));
					wrapper.getTourTypeTextView().setText(gradeString);
				}

				if(mIsRTL)
				{
					wrapper.getTourTypeTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
				}
				else
				{
					wrapper.getTourTypeTextView().setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
				}
			}

			// determine how many child views fit into one row;
			// any child views that don't fit will be hidden
			calculateIconRowWidth(wrapper, tour);
		}
	}

    /**
     * Measures the icon row views in order and, once the row no longer fits
     * on the screen, hides the view that overflowed and all views after it.
     */
    private void calculateIconRowWidth(@NonNull RowWrapper wrapper, @NonNull MYTTour tour)
    {
        // Resource dimensions come back in pixels as floats and are truncated to int.
        int contentMargin = (int)getContext().getResources().getDimension(R.dimen.content_margin);
        int imageMargin = (int)getContext().getResources().getDimension(R.dimen.margin_8dp);
        int spacer = (int)getContext().getResources().getDimension(R.dimen.margin_8dp);
        int imageWidth = (int)getContext().getResources().getDimension(R.dimen.tour_list_image_width);

        // The available width starts at the full display width.
        int screenWidth = JSADimensionUtil.getDefaultDisplayWidth(getContext());

        // subtract the size of the grid if this is a tablet
        if(MYTUtil.isTablet())
        {
            // On tablets the grid's width is taken off, leaving the width left for the list.
            screenWidth -= (int)getContext().getResources().getDimension(R.dimen.tourgrid_gridview_width);
        }

        // VIEWS holds, in display order, the views not yet confirmed to fit. Each view that fits
        // is removed, so when an overflow is found the list holds the overflowing view and all
        // views after it.
        ArrayList<View> VIEWS = new ArrayList<View>();
        VIEWS.add(wrapper.getTourTypeTextView());
        VIEWS.add(wrapper.getDistanceTextView());
        VIEWS.add(wrapper.getDurationTextView());
        VIEWS.add(wrapper.getPointCountTextView());

        // The fixed part of the row: margins on both sides, plus the thumbnail and its margin. For
        // example, with a 16px content margin, 8px image margin and 80px image, this starts at
        // 16*2+8+80 = 120.
        int measuredLength = (contentMargin * 2) + imageMargin + imageWidth;

        // measure and add the tour type width if it's shown
        if(wrapper.getTourTypeTextView().getVisibility() != View.GONE)
        {
            wrapper.getTourTypeTextView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Continuing the example on a 360px screen: a 100px tour type view brings the total to
            // 120+100+8 = 228.
            measuredLength += wrapper.getTourTypeTextView().getMeasuredWidth() + spacer;
        }

        // A view that is GONE adds no width, but it is still checked here. If the row already
        // overflows, it is hidden along with the rest.
        if(measuredLength > screenWidth)
        {
            //the row of icons is too long, so these icons need to be hidden
            hideAllChildViews(wrapper, VIEWS, measuredLength - screenWidth, tour);
            return;
        }
        else
        {
            // this view can be shown without being hidden
            VIEWS.remove(wrapper.getTourTypeTextView());
        }

        // measure and add the distance width if it's shown
        if(wrapper.getDistanceTextView().getVisibility() != View.GONE)
        {
            wrapper.getDistanceTextView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // With a 70px distance view the total is 228+70+8 = 306, which still fits.
            measuredLength += wrapper.getDistanceTextView().getMeasuredWidth() + spacer;
        }

        if(measuredLength > screenWidth)
        {
            //the row of icons is too long, so these icons need to be hidden
            hideAllChildViews(wrapper, VIEWS, measuredLength - screenWidth, tour);
            return;
        }
        else
        {
            // this view can be shown without being hidden
            VIEWS.remove(wrapper.getDistanceTextView());
        }

        // measure and add the duration width if it's shown
        if(wrapper.getDurationTextView().getVisibility() != View.GONE)
        {
            wrapper.getDurationTextView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // With a 60px duration view the total is 306+60+8 = 374, which is more than 360. The
            // duration and point count views are then hidden.
            measuredLength += wrapper.getDurationTextView().getMeasuredWidth() + spacer;
        }

        if(measuredLength > screenWidth)
        {
            //the row of icons is too long, so these icons need to be hidden
            hideAllChildViews(wrapper, VIEWS, measuredLength - screenWidth, tour);
            return;
        }
        else
        {
            // this view can be shown without being hidden
            VIEWS.remove(wrapper.getDurationTextView());
        }

        // measure and add the point count width if it's shown
        if(wrapper.getPointCountTextView().getVisibility() != View.GONE)
        {
            wrapper.getPointCountTextView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The point count is the last view, so no spacer is added after it.
            measuredLength += wrapper.getPointCountTextView().getMeasuredWidth();
        }

        if(measuredLength > screenWidth)
        {
            //the row of icons is too long, so these icons need to be hidden
            hideAllChildViews(wrapper, VIEWS, measuredLength - screenWidth, tour);
        }
        else
        {
            // this view can be shown without being hidden
            VIEWS.remove(wrapper.getPointCountTextView());
        }
    }

    /**
     * Hides every view in the given list in the row's icon container.
     */
    private void hideAllChildViews(@NonNull RowWrapper wrapper, @NonNull List<View> views, int pixelsToGain, @NonNull MYTTour tour)
    {
        // The views are hidden in list order. The order does not matter here, since every view in
        // the list ends up GONE.
        for(View view : views)
        {
            view.setVisibility(View.GONE);
        }
    }

	@Override
	public int getItemViewType(int position)
	{
		// The view type comes from the item's isGroup flag. Any item that is not a group gets the
		// tour row layout.
		MYTTour tour = getItem(position);
		if(tour.isGroup())
		{
			// Returns the index of the row's layout id in the adapter's list of view type ids, so
			// groups and tours get separate view types.
			return getItemViewTypeIds().indexOf(R.layout.tourlist_group_row);
		}
		else
		{
			return getItemViewTypeIds().indexOf(R.layout.tourlist_tour_row);
		}
	}

	/**
	 * Holds the views of a single row, which may be either layout. Views that only exist in the
	 * other layout stay null, so the constructor checks each optional view before styling it.
	 */
	public static class RowWrapper extends JSACustomRowWrapper
	{
		private TextView mTourNameTextView;
		private ImageView mTourImageView;
		private FrameLayout mTourFrameLayout;

		// group views
		private TextView mTourCountTextView;
		private ImageView mRightImageView;

		// tour views
		private TextView mPointCountTextView;
		private TextView mDurationTextView;
		private TextView mDistanceTextView;
		private TextView mTourTypeTextView;
        private FrameLayout mPriceFrameLayout;
		private TextView mPriceTextView;
		private ImageView mDownloadedImageView;
        private LinearLayout mIconsContainer;

		public RowWrapper(View row)
		{
			super(row);

            // Views are looked up once here so that later binds can reuse them without repeated
            // findViewById calls.
            mTourNameTextView = (TextView) getRow().findViewById(R.id.tour_name_textview);
			mTourImageView = (ImageView) getRow().findViewById(R.id.tour_imageview);
			mTourFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_framelayout);
			mTourCountTextView = (TextView) getRow().findViewById(R.id.tour_count_textview);
			mRightImageView = (ImageView) row.findViewById(R.id.right_imageview);
			mPointCountTextView = (TextView) getRow().findViewById(R.id.point_count_textview);
			mDurationTextView = (TextView) getRow().findViewById(R.id.duration_textview);
			mDistanceTextView = (TextView) getRow().findViewById(R.id.distance_textview);
			mTourTypeTextView = (TextView) getRow().findViewById(R.id.tour_type_textview);
            mPriceFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_price_framelayout);
			mPriceTextView = (TextView) getRow().findViewById(R.id.tour_price_textview);
			mDownloadedImageView = (ImageView) getRow().findViewById(R.id.tour_downloaded_imageview);
            mIconsContainer = (LinearLayout) getRow().findViewById(R.id.icons_container);

			MYTColorPalette palette = MYTApplication.getApplicationModel().getColorPalette();

			mTourNameTextView.setTextColor(palette.getTextColor());
			// The row background becomes the palette's default background selector.
			row.setBackgroundDrawable(palette.getDefaultBackgroundColorSelector());

			// Sets 16dp of padding, converted to pixels, on all four sides of the row. This is
			// done in code, not taken from the layout file.
			int padding = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
			row.setPadding(padding, padding, padding, padding);

			if(mTourCountTextView != null)
			{
				mTourCountTextView.setTextColor(palette.getSecondaryColor());
			}

			if(mRightImageView != null)
			{
				mRightImageView.setImageDrawable(palette.getRightArrowIcon());
			}

			// RTL is detected from the point count view and also applied to the duration view
			boolean isRTL = false;

			// The group row layout may not have a point count view. In that case isRTL keeps its
			// default of false.
			if(mPointCountTextView != null)
			{
				// figure out whether the text needs to be drawn RTL
				isRTL = mPointCountTextView.getCompoundDrawables()[2] != null;

				if(isRTL)
				{
					// The palette's point count icon replaces the layout's drawable on the same
					// side that was detected.
					mPointCountTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, palette.getPointCountIcon(), null);
				}
				else
				{
					mPointCountTextView.setCompoundDrawablesWithIntrinsicBounds(palette.getPointCountIcon(), null, null, null);
				}
				mPointCountTextView.setTextColor(palette.getSecondaryColor());
			}

			if(mDurationTextView != null)
			{
				if(isRTL)
				{
					// The duration icon is placed on the side detected from the point count view.
					mDurationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, palette.getDurationIcon(), null);
				}
				else
				{
					mDurationTextView.setCompoundDrawablesWithIntrinsicBounds(palette.getDurationIcon(), null, null, null);
				}
				mDurationTextView.setTextColor(palette.getSecondaryColor());
			}

			if(mDownloadedImageView != null)
			{
				mDownloadedImageView.setImageDrawable(palette.getTourDownloadedIcon());
			}

			if(mPriceTextView != null)
			{
				mPriceTextView.setTextColor(palette.getSecondaryColor());
			}

			if(mDistanceTextView != null)
			{
				mDistanceTextView.setTextColor(palette.getSecondaryColor());
			}

			if(mTourTypeTextView != null)
			{
				mTourTypeTextView.setTextColor(palette.getSecondaryColor());
			}
		}

		/**
		 * Each getter repeats its view lookup when the cached field is null. It can still return
		 * null when the row's layout has no view with that id.
		 */
		public TextView getTourNameTextView()
		{
			if(mTourNameTextView == null)
			{
				mTourNameTextView = (TextView) getRow().findViewById(R.id.tour_name_textview);
			}
			return mTourNameTextView;
		}

		public ImageView getTourImageView()
		{
			if(mTourImageView == null)
			{
				mTourImageView = (ImageView) getRow().findViewById(R.id.tour_imageview);
			}
			return mTourImageView;
		}

		public FrameLayout getTourFrameLayout()
		{
			if(mTourFrameLayout == null)
			{
				mTourFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_framelayout);
			}
			return mTourFrameLayout;
		}

		public TextView getTourCountTextView()
		{
			if(mTourCountTextView == null)
			{
				mTourCountTextView = (TextView) getRow().findViewById(R.id.tour_count_textview);
			}
			return mTourCountTextView;
		}

		public TextView getPointCountTextView()
		{
			if(mPointCountTextView == null)
			{
				mPointCountTextView = (TextView) getRow().findViewById(R.id.point_count_textview);
			}
			return mPointCountTextView;
		}

		public TextView getDurationTextView()
		{
			if(mDurationTextView == null)
			{
				mDurationTextView = (TextView) getRow().findViewById(R.id.duration_textview);
			}
			return mDurationTextView;
		}

		public TextView getDistanceTextView()
		{
			if(mDistanceTextView == null)
			{
				mDistanceTextView = (TextView) getRow().findViewById(R.id.distance_textview);
			}
			return mDistanceTextView;
		}

		public TextView getTourTypeTextView()
		{
			if(mTourTypeTextView == null)
			{
				mTourTypeTextView = (TextView) getRow().findViewById(R.id.tour_type_textview);
			}
			return mTourTypeTextView;
		}

		public ImageView getDownloadedImageView()
		{
			if(mDownloadedImageView == null)
			{
				mDownloadedImageView = (ImageView) getRow().findViewById(R.id.tour_downloaded_imageview);
			}
			return mDownloadedImageView;
		}

		public TextView getPriceTextView()
		{
			if(mPriceTextView == null)
			{
				mPriceTextView = (TextView) getRow().findViewById(R.id.tour_price_textview);
			}
			return mPriceTextView;
		}

        public FrameLayout getPriceFrameLayout()
        {
            if(mPriceFrameLayout == null)
            {
                mPriceFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_price_framelayout);
            }
            return mPriceFrameLayout;
        }

        public LinearLayout getIconsContainer()
        {
            if(mIconsContainer == null)
            {
                mIconsContainer = (LinearLayout) getRow().findViewById(R.id.icons_container);
            }
            return mIconsContainer;
        }
	}
}
