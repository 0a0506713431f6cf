package nz.co.meldavia.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import nz.co.meldavia.android.widget.adapter.JSAPagerAdapter;

/**
 * AnimatingFrameLayout that uses an adapter to create itself.
 */
public class JSAAnimatingPagerFrameLayout extends JSAAnimatingFrameLayout
{
    private final static boolean    DEBUG = false;

    /**
     * Ids are taken from one static counter shared by all instances and increase for each
     * container created.
     */
    protected static int sCurrentContainerId = 500;

    protected final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    protected JSAPagerAdapter   mPagerAdapter;
    protected boolean           mPendingLayoutItemRefresh;

    protected DataSetObserver   mPagerObserver;

    public JSAAnimatingPagerFrameLayout(Context context) {
        super(context);
    }

    public JSAAnimatingPagerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSAAnimatingPagerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The old adapter's items are destroyed and its containers removed before the new adapter is
     * attached and laid out.
     */
    public void setAdapter(final JSAPagerAdapter adapter)
    {
        if (mPagerAdapter != null)
        {
            mPagerAdapter.unregisterObserver(mPagerObserver);

            // removeView does not shift mItems, but it does shift child indexes; each removal uses
            // the parent stored in its own item.
            mPagerAdapter.startUpdate(this);
            for (int i = 0; i < mItems.size(); i++)
                removeItem(mItems.get(i));
            mPagerAdapter.finishUpdate(this);

            mCurrentIndex = 0;
            mItems.clear();

            resetView();
        }

        if ((mPagerAdapter = adapter) != null)
        {
            if (mPagerObserver == null)
                mPagerObserver = new PagerObserver();
            mPagerAdapter.registerObserver(mPagerObserver);

            refreshLayoutItems();
        }
    }

    /**
     * Will add or remove all the view elements based on the number of items in the adapter.
     *
     * If currently animating, will wait until it has finished as having the ability to add or remove
     * views while it is animating causes problems.
     */
    protected void refreshLayoutItems()
    {
        // Needs an attached window; the refresh is retried from onMeasure and onLayout.
        if (mPagerAdapter == null || getWindowToken() == null)
            return;

        // Adding or removing children during a transition is deferred until it ends;
        // onFrameLayoutAnimationEnd runs the refresh then.
        if (isAnimating())
        {
            mPendingLayoutItemRefresh = true;
            return;
        }

        mPendingLayoutItemRefresh = false;

        mPagerAdapter.startUpdate(this);

        createItemParents(mPagerAdapter.getCount());

        // Items are only rebuilt when the count differs; the previous items are destroyed and their
        // containers removed before the new ones are added from position 0.
        if (mItems.size() != mPagerAdapter.getCount())
        {
            for (int i = 0; i < mItems.size(); i++)
                removeItem(mItems.get(i));
            mItems.clear();

            createItemParents(mPagerAdapter.getCount());
            if (mCurrentIndex >= mPagerAdapter.getCount())
                mCurrentIndex = Math.max(0, mPagerAdapter.getCount() - 1);

            for (int i = 0; i < mPagerAdapter.getCount(); i++)
                addItem(i);
        }

        // Do any final steps
        // There is no primary item when the adapter has no items.
        if (!mItems.isEmpty())
        {
            ItemInfo info = mItems.get(mCurrentIndex);
            mPagerAdapter.setPrimaryItem(info.mParent, mCurrentIndex, info.mObject);
        }

        mPagerAdapter.finishUpdate(this);

        resetView();
    }

    @Override
    public void onFrameLayoutAnimationEnd() {
        super.onFrameLayoutAnimationEnd();

        // If there has not been a layout refresh during the animation, need to do it now
        if (mPendingLayoutItemRefresh)
            refreshLayoutItems();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        refreshLayoutItems();
    }

    protected void onLayout (boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        refreshLayoutItems();
    }

    protected void addItem(int position)
    {
        ItemInfo info = new ItemInfo();
        info.mPosition = position;
        info.mParent = getItemParent(position);
        info.mObject = mPagerAdapter.instantiateItem(info.mParent, position);

        mItems.add(info);
    }


    protected void removeItem(ItemInfo item)
    {
        mPagerAdapter.destroyItem(item.mParent, item.mPosition, item.mObject);
        removeView(item.mParent);
    }

    protected void createItemParents(int count)
    {
        while (getChildCount() < count)
        {
            ViewGroup view = createItemParent();

            // The layout params are available only after addView, so they are set to MATCH_PARENT
            // here.
            addView(view);

            // The pager adapter requires the maximum area to be used for the children
            // so make it so
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    protected ViewGroup createItemParent()
    {
        FrameLayout parent = new FrameLayout(getContext());
        parent.setId(sCurrentContainerId++);
        return (parent);
    }

    protected ViewGroup getItemParent(int index) {
        return ((ViewGroup)getChildAt(index));
    }

    /**
     * Overrides the base reset on add and remove; visibility is updated by the explicit resetView
     * calls after adapter updates.
     */
    protected void onViewAdded()
    {
        // Do net let parent do anything here, the views should be controlled by the pager adapter
    }

    protected void onViewRemoved()
    {
        // Do net let parent do anything here, the views should be controlled by the pager adapter
    }

    @Override
    protected void showChild(int index) {
        super.showChild(index);
    }

    @Override
    protected void hideChild(int index) {
        super.hideChild(index);
    }

    private static class ItemInfo
    {
        private ViewGroup   mParent;
        private Object      mObject;
        private int         mPosition;
    }

    private class PagerObserver extends DataSetObserver
    {
        public void onChanged()
        {
            refreshLayoutItems();
        }

        public void onInvalidated()
        {
            refreshLayoutItems();
        }
    }
}
