package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be switched off, e.g. while a page's content is being panned.
 */
public class JSAPageEnabledViewPager extends ViewPager {

    protected boolean mPagingEnabled = true;

    public JSAPageEnabledViewPager(Context context) {
        super(context);
    }

    public JSAPageEnabledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This takes effect from the next touch event; the current page stays where it is.
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        mPagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled the touches are left to the page
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, touches that reach the pager itself are not used for paging either.
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
