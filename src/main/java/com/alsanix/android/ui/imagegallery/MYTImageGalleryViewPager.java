package com.alsanix.android.ui.imagegallery;

import android.content.Context;
import android.util.AttributeSet;

import nz.co.meldavia.android.widget.JSAPageEnabledViewPager;

/**
 * Pager of the gallery's zoomable PhotoViews. Paging is switched off while an image is zoomed in.
 */
public class MYTImageGalleryViewPager extends JSAPageEnabledViewPager {

    /**
     * Both constructors only pass through; the second is the one used when the pager is inflated
     * from XML.
     */
    public MYTImageGalleryViewPager(Context context) {
        super(context);
    }

    public MYTImageGalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
