/*
 * Fills the rows of the map's selection dialog, one row per clustered map item, each showing its
 * name and picture. Images load through the shared image loader, and rows with no URL get a
 * default colour instead. Row colours come from the app palette or the tour palette, chosen by a
 * static flag that each constructor call overwrites.
 */
package com.alsanix.android.ui.home;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * Tour selection dialog adapter
 */
public class MYTMapTourSelectionDialogAdapter extends JSACustomArrayAdapter<MYTMapUtil.MyItem, MYTMapTourSelectionDialogAdapter.RowWrapper> {
	/* MEMBERS */
	// data
	private static boolean mIsTours;
	// image loader
	private final ImageLoader mImageLoader;
	private final DisplayImageOptions mDefaultOptions;
	/* END MEMBERS */

	/* CONSTRUCTORS */
	public MYTMapTourSelectionDialogAdapter(Context context, List<MYTMapUtil.MyItem> items, boolean isTours) {
		super(RowWrapper.class, context, R.layout.dialog_tour_selection_row, items);
		mImageLoader = MYTApplication.getImageLoader();
		mDefaultOptions = new DisplayImageOptions.Builder().
					build();
		// mIsTours is static so the static RowWrapper can read it, which means the latest adapter
		// created decides the palette for all rows built after it.
		mIsTours = isTours;
	}
	/* END CONSTRUCTORS */

	/* OVERRIDDEN METHODS */
	@Override
	protected void updateRow(RowWrapper row, MYTMapUtil.MyItem item) {
		// Rows are reused, so any pending image load and the old image are cleared first, so a
		// previous item's picture does not appear.
		row.mTitleTextView.setText(item.mName);
		// sanitise the image
		mImageLoader.cancelDisplayTask(row.mImageView);
		row.mImageView.setImageDrawable(null);
		row.mImageView.setBackgroundColor(Color.TRANSPARENT);
		// load the new image
		if (item.mImageURL != null) {
			row.mImageView.setImageBitmap(null);
			// Tour items use the loader's default options, while other items use mDefaultOptions,
			// which is built with no settings.
			if (item.isTourItem()) {
				mImageLoader.displayImage(item.mImageURL, row.mImageView);
			} else {
				mImageLoader.displayImage(item.mImageURL, row.mImageView, mDefaultOptions);
			}
		// default image
		} else {
			// Without an image URL, the row shows a solid default colour instead.
			int defaultColor = getContext().getResources().getColor(R.color.default_image_color);
			row.mImageView.setBackgroundColor(defaultColor);
		}
	}
	/* END OVERRIDDEN METHODS */

	/* CLASSES */
	public static class RowWrapper extends JSACustomRowWrapper {
		/* MEMBERS */
		private final ImageView mImageView;
		private final TextView mTitleTextView;
		/* END MEMBERS */

		/* CONSTRUCTORS */
		public RowWrapper(View view) {
			super(view);
			// views
			mImageView = (ImageView) view.findViewById(R.id.imageview);
			mTitleTextView = (TextView) view.findViewById(R.id.title);
			// color row
			MYTColorPalette colorPalette;
			// Tour rows use the app palette, while other rows use the tour palette fetched with
			// false.
			if (mIsTours) {
				colorPalette = MYTApplication.getApplicationModel().getColorPalette();
			} else {
				colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
			}
			view.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
			// reset padding
			int dimen16Dp = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
			int dimen8Dp = JSADimensionUtil.getPixelsForDips(8, MYTApplication.getContext());
			view.setPadding(dimen16Dp, dimen8Dp, dimen16Dp, dimen8Dp);
			mTitleTextView.setTextColor(colorPalette.getTextColor());
		}
		/* END CONSTRUCTORS */
	}
	/* END CLASSES */
}
