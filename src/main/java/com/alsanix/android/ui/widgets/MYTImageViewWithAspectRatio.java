package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTConstants;

/**
 * Used to make images not wider than or taller than their intended aspect ratio.
 * It is up to us to insure images are the correct dimensions. This is merely
 * to make sure they don't get bigger than they should.
 */
public class MYTImageViewWithAspectRatio extends ImageView {

	/**
	 * Height divided by width, so the measured height is this times the measured width; 1 when the
	 * attributes are absent.
	 */
	private float mRatio;

	public MYTImageViewWithAspectRatio(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ImageViewWithAspectRatioOptions, 0, 0);

		int x = a.getInteger(0, 1);
		int y = a.getInteger(1, 1);

		// Set from the XML attributes as x divided by y; with x=3 and y=2 the height comes out one
		// and a half times the width.
		mRatio = (float) x / (float) y;

		a.recycle();
	}

	/**
	 * mRatio stays 0 here, so the view measures zero height until a ratio setter is called.
	 */
	public MYTImageViewWithAspectRatio(Context context) {
		super(context);
	}

	/*
	 * Here's where we modify the ImageView's size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		getDrawable();

		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Only the width spec's size is used and height is derived from it, e.g. 400 px wide at
		// ratio 0.75 gives 300 px tall; the height spec is ignored.
		int originalHeight = (int) (mRatio * originalWidth);

		setMeasuredDimension(originalWidth, originalHeight);
	}

	public void setRatio(Float width, Float height) {
		// Stored as height over width, so the arguments are taken in width, height order; a zero
		// width yields an infinite or NaN ratio.
		mRatio = height / width;
	}

	public void setThumbLargeRatio() {
		// Each preset uses the pair's second value over its first, so the second is treated as the
		// height.
		mRatio = MYTConstants.IMAGE_THUMB_LARGE.second.floatValue() / MYTConstants.IMAGE_THUMB_LARGE.first.floatValue();
	}

	public void setTourHeaderPhoneRatio() {
		mRatio = MYTConstants.IMAGE_TOUR_PORTRAIT.second.floatValue() / MYTConstants.IMAGE_TOUR_PORTRAIT.first.floatValue();
	}

	public void setTourHeaderTabPortRatio() {
		mRatio = MYTConstants.IMAGE_TOUR_TABLET_PORTRAIT.second.floatValue() / MYTConstants.IMAGE_TOUR_TABLET_PORTRAIT.first.floatValue();
	}

	public void setTourHeaderTabLandRatio() {
		mRatio = MYTConstants.IMAGE_TOUR_TABLET_LANDSCAPE.second.floatValue() / MYTConstants.IMAGE_TOUR_TABLET_LANDSCAPE.first.floatValue();
	}
}
