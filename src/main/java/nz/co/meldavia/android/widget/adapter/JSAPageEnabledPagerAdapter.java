/*
 * Base pager adapter that links zoomable image pages to a pager whose swiping can be switched off.
 * It holds the context, the pager and a maximum zoom factor, which defaults to 3. The listener it
 * builds resets an image's scale factors whenever the image's size changes. It also passes
 * horizontal gesture state to the pager, so swiping is disabled while a gesture runs on the page
 * currently shown.
 */
package nz.co.meldavia.android.widget.adapter;

import android.content.Context;

import nz.co.meldavia.android.widget.JSAPageEnabledViewPager;
import nz.co.meldavia.android.widget.JSAZoomImageView;
import nz.co.meldavia.android.widget.JSAZoomImageView.ZoomImageViewListener;

public abstract class JSAPageEnabledPagerAdapter extends JSAPagerAdapter {

    /**
     * Used as a multiple of each image's initial scale, not as an absolute scale.
     */
    private static final float  DEFAULT_MAX_ZOOM_FACTOR = 3F;

    private Context                     mContext;
    private float                       mMaxZoomFactor;
    private JSAPageEnabledViewPager     mViewPager;

    public JSAPageEnabledPagerAdapter(Context context, JSAPageEnabledViewPager viewPager) {
        this(context, viewPager, DEFAULT_MAX_ZOOM_FACTOR);
    }

    public JSAPageEnabledPagerAdapter(Context context, JSAPageEnabledViewPager viewPager, float maxZoomFactor) {
        this.mContext       = context;
        this.mViewPager     = viewPager;
        this.mMaxZoomFactor = maxZoomFactor;
    }

    protected void isInProgressChangeHandler(int position, boolean isInProgress) {
        // Events from off-screen pages are dropped, so a neighbouring page cannot lock or unlock
        // swiping of the visible one.
        if(mViewPager.getCurrentItem() != position) {
            return;
        }

        // Swiping is off while a gesture runs and comes back when it ends.
        mViewPager.setPagingEnabled(!isInProgress);
    }

    public Context getContext() {
        return mContext;
    }

    public JSAPageEnabledViewPager getViewPager() {
        return mViewPager;
    }

    protected ZoomImageViewListener buildDefaultZoomImageViewListener(final JSAZoomImageView zoomImageView, int position) {
        return buildDefaultZoomImageViewListener(zoomImageView, position, mMaxZoomFactor);
    }

    protected ZoomImageViewListener buildDefaultZoomImageViewListener(final JSAZoomImageView zoomImageView,
                                                                      final int position,
                                                                      final float maxZoomFactor) {
        return new ZoomImageViewListener() {
            @Override
            public void onIsGestureInProgressChange(boolean isInProgress) { }

            @Override
            public boolean onSizeChanged(int w, int h, int oldW, int oldH) {
                // The first two arguments are the initial scale, and the third is that scale times
                // maxZoomFactor. For example, an initial scale of 0.5 with the default factor of 3
                // gives 1.5.
                zoomImageView.setScaleFactor(zoomImageView.getInitialScaleFactor(),
                                             zoomImageView.getInitialScaleFactor(),
                                             zoomImageView.getInitialScaleFactor() * maxZoomFactor);
                return true;
            }

            @Override
            public void onIsGestureInProgressHorizontalChange(boolean isInProgress) {
                // Only horizontal gestures reach the pager. Vertical and general gesture changes
                // are ignored.
                isInProgressChangeHandler(position, isInProgress);
            }

            @Override
            public void onIsGestureInProgressVerticalChange(boolean isInProgress) { }
        };
    }
}
