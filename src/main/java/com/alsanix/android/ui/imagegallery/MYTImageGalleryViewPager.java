package com.alsanix.android.ui.imagegallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import nz.co.meldavia.android.widget.JSAPageEnabledViewPager;

/**
 * Pager of the gallery's zoomable PhotoViews. Paging is switched off while an image is zoomed in.
 */
public class MYTImageGalleryViewPager extends JSAPageEnabledViewPager {

    public MYTImageGalleryViewPager(Context context) {
        super(context);
    }

    public MYTImageGalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // A pinch that ends on the PhotoView can leave the pager with a pointer index that is
            // no longer in the event; the touch then stays with the image.
            return false;
        }
    }
}
