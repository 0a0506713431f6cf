/*
 * Shows a tour's stops as a list in which the stop at the base adapter's selected index is
 * followed directly by its sub stops. getCount and getItem map list positions onto that expanded
 * sequence, and getItemViewType picks the sub row layout for sub stops. calculateSelectedIndex and
 * checkIfSubStopClicked turn a clicked position back into a top-level index or a sub stop. The sub
 * stop found this way is kept in mSelectedSubStop, which updateRow reads to show the dot.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTTourStopNavigationAdapter extends JSACustomArrayAdapter<MYTTourStop, MYTTourStopNavigationAdapter.SectionWrapper>
{
	/**
	 * Replaced by a default palette when the tour palette is not available, so it is never null
	 * after construction.
	 */
	private MYTColorPalette mColorPalette;

	/**
	 * The same list given to the base adapter; it is used to find the selected top-level stop.
	 */
	private List<MYTTourStop> mStops;
	final private ImageLoader mImageLoader;
	/**
	 * The sub stop whose row shows the dot, matched by name in updateRow.
	 */
	private MYTTourStop mSelectedSubStop;

	public MYTTourStopNavigationAdapter(Context context, List<MYTTourStop> stops)
	{
		super(SectionWrapper.class, context, new int[]{R.layout.tourstop_navigation_row, R.layout.tourstop_navigation_sub_row}, stops);

		this.mStops = stops;
		mImageLoader = MYTApplication.getImageLoader();

		mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
		if (mColorPalette == null) mColorPalette = new MYTColorPalette();
	}

	@Override
	protected void updateRow(MYTTourStopNavigationAdapter.SectionWrapper wrapper, MYTTourStop stop)
	{
		JSALogUtil.e("MYTTourStopNavigationAdapter.updateRow - " + stop.getName());

		wrapper.getStopNameTextView().setText(stop.getName());

		//set defaults just in case we don't load the image
		mImageLoader.cancelDisplayTask(wrapper.getStopImageView());
		// Rows are recycled, so the pending load is cancelled and the image, background and
		// foreground are cleared. Without this, a stop with no images would keep the previous
		// stop's picture.
		wrapper.getStopImageView().setImageDrawable(null);
		wrapper.getStopImageView().setBackgroundColor(0);
		wrapper.getTourFrameLayout().setForeground(null);

		//load image if can
		if (!JSAArrayUtil.isEmpty(stop.getTourStopImages()))
		{
			MYTTourStopAttachment attachment = stop.getTourStopImages().get(0);
			String imagePath = stop.getFilePathUIL(attachment);

			mImageLoader.displayImage(imagePath, wrapper.getStopImageView());

			wrapper.getTourFrameLayout().setForeground(mColorPalette.getImageViewForegroundSelector());
		}

		// A sub stop row shows the dot only if it is the selected sub stop and the activity is
		// showing sub stops. Top-level rows leave the dot as it is.
		if (stop.isSubStop())
		{
			wrapper.getStopDotImage().setVisibility(View.GONE);

			if (mSelectedSubStop != null && mSelectedSubStop.getName().equals(stop.getName()))
			{
				// This requires the adapter's context to be a MYTTourStopActivity, otherwise the
				// cast throws.
				final boolean showSubStops = ((MYTTourStopActivity) getContext()).isShowingSubStops();
				wrapper.getStopDotImage().setVisibility(showSubStops ? View.VISIBLE : View.GONE);

			}
		}

	}

	@Override
	public int getItemViewType(int position)
	{
		// Returns the index of the matching layout id in the base adapter's view type list.
		if (getItem(position).isSubStop())
		return getItemViewTypeIds().indexOf(R.layout.tourstop_navigation_sub_row);
		else return getItemViewTypeIds().indexOf(R.layout.tourstop_navigation_row);

	}

	@Override
	public MYTTourStop getItem(final int position)
	{
		// Positions up to the selected index map directly, the next getSubStops().size() positions
		// are sub stops, and later positions shift back by that count. For example, stops A, B, C
		// with B selected (index 1) and two sub stops give 0 A, 1 B, 2 and 3 B's sub stops, and 4
		// C (base position 4 - 2 = 2).
		final int selectedIndex = getSelectedIndex();
		// A negative index means no stop is selected, so no sub stops are inserted.
		if (selectedIndex < 0) return super.getItem(position);

		final MYTTourStop currentStop = mStops.get(selectedIndex);

		final int subStopsEnd = selectedIndex + currentStop.getSubStops().size();

		if (position > selectedIndex && position <= subStopsEnd) return currentStop.getSubStops().get(position - selectedIndex - 1);
		if (position > selectedIndex) return super.getItem(position - currentStop.getSubStops().size());

		else return super.getItem(position);
	}

	@Override
	public int getCount()
	{
		int count = super.getCount();

		int selectedIndex = getSelectedIndex();
		if (selectedIndex < 0) return count;

		final MYTTourStop currentStop = mStops.get(selectedIndex);

		// With A, B, C and B selected with two sub stops, this gives 3 + 2 = 5.
		return currentStop != null ? count + currentStop.getSubStops().size() : count;
	}

	/**
	 * If substops may be currently viewed this returns the adjusted index for the adapter
	 */
	public int calculateSelectedIndex(int position)
	{
		int currentIndex = getSelectedIndex();
		int newIndex = position;

		JSALogUtil.currentMethod("NavigationAdapter: Current index: [" + currentIndex + "]   New index: [" + newIndex + "]");

		// Only positions after the selected stop are shifted, so with index 1 and two sub stops,
		// position 4 gives 2. Sub stop positions would be shifted too, so callers try
		// checkIfSubStopClicked first.
		if (currentIndex >= 0 && newIndex > currentIndex)
		{
			final MYTTourStop currentStop = mStops.get(currentIndex);
			newIndex = newIndex - currentStop.getSubStops().size();

			JSALogUtil.currentMethod("next top level stop selected:" + newIndex);
		}

		return newIndex;
	}

	/**
	 * Checks if position matches a substop position and if so records and returns that substop as the selected one;
	 */
	public MYTTourStop checkIfSubStopClicked(int position)
	{
		int currentIndex = getSelectedIndex();
		// With no stop selected, the earlier mSelectedSubStop is kept.
		if (currentIndex < 0) return null;

		MYTTourStop stop = mStops.get(currentIndex);
		List<MYTTourStop> subStops = stop.getSubStops();

		if (subStops.size() == 0)
		{
			mSelectedSubStop = null;
			return null;
		}

		// An offset from 1 to the sub stop count means a sub stop row. For example, position 3
		// with index 1 selected gives offset 2, which is sub stop 1.
		int pos = position - currentIndex;
		if (pos > 0 && pos <= stop.getSubStops().size())
		{
			mSelectedSubStop = subStops.get(pos - 1);
			return mSelectedSubStop;
		}
		else
		{
			mSelectedSubStop = null;
		}
		return null;
	}

	public void setSelectedSubStop(MYTTourStop subStop)
	{
		mSelectedSubStop = subStop;
	}

	/**
	 * Holds one row's views, looked up in the constructor, and styles the row from the tour
	 * palette.
	 */
	public static class SectionWrapper extends JSACustomRowWrapper
	{
		private TextView mStopNameTextView;
		private ImageView mStopImageView;
		private ImageView mStopImageDot;
		private FrameLayout mStopFrameLayout;

		public SectionWrapper(View row)
		{
			super(row);

			mStopNameTextView = (TextView) getRow().findViewById(R.id.navigation_textview);
			mStopImageView = (ImageView) getRow().findViewById(R.id.navigation_imageview);
			mStopImageDot = (ImageView) getRow().findViewById(R.id.navigation_dot);
			mStopFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_framelayout);

			// Like the adapter, this falls back to a default palette when tour colours are not loaded yet.
			MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
			if (colorPalette == null) colorPalette = new MYTColorPalette();

			row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());

			// 16 dp on each side, converted to pixels.
			int padding = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
			row.setPadding(padding, padding, padding, padding);

			mStopNameTextView.setTextColor(colorPalette.getTextColor());

			if (mStopImageDot != null)
			{
				mStopImageDot.setImageDrawable(colorPalette.getCurrentSubStopDot());
			}
		}

		public TextView getStopNameTextView()
		{
			if (mStopNameTextView == null)
			{
				mStopNameTextView = (TextView) getRow().findViewById(R.id.navigation_textview);
			}

			return mStopNameTextView;
		}

		public ImageView getStopImageView()
		{
			if (mStopImageView == null)
			{
				mStopImageView = (ImageView) getRow().findViewById(R.id.navigation_imageview);
			}

			return mStopImageView;
		}

		public FrameLayout getTourFrameLayout()
		{
			if (mStopFrameLayout == null)
			{
				mStopFrameLayout = (FrameLayout) getRow().findViewById(R.id.navigation_framelayout);
			}

			return mStopFrameLayout;
		}

		public ImageView getStopDotImage()
		{
			if (mStopImageDot == null)
			{
				mStopImageDot = (ImageView) getRow().findViewById(R.id.navigation_dot);
			}

			return mStopImageDot;
		}

	}
}
