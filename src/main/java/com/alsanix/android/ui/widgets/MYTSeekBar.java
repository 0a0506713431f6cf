/*
 * Seek bar that keeps the last thumb drawable given to setThumb, so callers can read it back
 * through getSeekBarThumb.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Customisations so can get the SeekBar thumb
 */
public class MYTSeekBar extends SeekBar {
	
	Drawable mThumb;
	
	public MYTSeekBar(Context context) {
		super(context);
	}
	
	public MYTSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MYTSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		// mThumb has no initializer, so a value stored here while the superclass constructor runs
		// is kept.
		mThumb = thumb;
	}
	
	public Drawable getSeekBarThumb() {
		return mThumb;
	}
}
