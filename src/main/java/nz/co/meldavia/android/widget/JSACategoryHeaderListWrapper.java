package nz.co.meldavia.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for any ListView subclass that keeps the current category header
 * pinned to the top of the list.
 */
public class JSACategoryHeaderListWrapper extends RelativeLayout implements ListView.OnScrollListener {
    static public interface StickyListAdapter {
        /**
         * Returns true if the view at the given
         * <code>position</code> should be pinned
         * to the top. Otherwise returns false.
         */
        public boolean willStickToTop(int position);
    }

    static public interface NewViewListAdapter {
        /**
         * Returns a {@link View} that renders the item
         * at the given <code>position</code> in the data
         * set.
         */
        public View newView(int position, ViewGroup parent);
    }

    protected class SimpleDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    }

    /**
     * Adapter for the list. Must implement both {@link NewViewListAdapter} and {@link StickyListAdapter}.
     */
    protected ListAdapter mListAdapter;
    /**
     * The list view being decorated.
     */
    protected ListView mListView;

    /**
     * Our inner listener for when datasets change.
     */
    protected DataSetObserver mDataSetObserver = new SimpleDataSetObserver();

    /**
     * A list of positions that {@link StickyListAdapter#willStickToTop(int)} returned true.
     */
    protected List<Integer> mStickyViewPositions;

    /**
     * The position of the header that is currently stuck to the top.
     * -1 indicates no header is stuck.
     */
    protected int mStuckPosition = -1;

    public JSACategoryHeaderListWrapper(Context context) {
        super(context);
    }

    public JSACategoryHeaderListWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSACategoryHeaderListWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the list view that is decorated with header views and calls {@link #notifyDataSetChanged()}
     * to keep this wrapper and the list view in sync.
     *
     * @param list {@link ListView} to be decorated with headers. The list adapter must implement
     *             {@link StickyListAdapter} and {@link NewViewListAdapter}.
     */
    public void setList(ListView list) {
        // Setting the same list again returns early and skips the rescan of the adapter.
        if (mListView == list)
            return;
        // The previous list's scroll listener is cleared so it no longer drives this wrapper.
        if (null != mListView)
            mListView.setOnScrollListener(null);

        mListView = list;
        if (null != mListView)
            mListView.setOnScrollListener(this);

        /*
         * We don't want the fading edge shown when we're stuck to the top,
         * just looks a little weird.
         */
        if (null != mListView)
            mListView.setVerticalFadingEdgeEnabled(false);

        notifyDataSetChanged();
    }

    /**
     * Notifies that the dataset in the {@link ListView} has been changed.
     * This does the work of retrieving the positions of the headers for future access,
     * removes all views from the wrapper and adds the top view back
     */
    public void notifyDataSetChanged() {
        // The observer is detached from the old adapter first so that a replaced adapter stops
        // calling back into this wrapper; it is registered again on the current one below.
        if (null != mListAdapter)
            mListAdapter.unregisterDataSetObserver(mDataSetObserver);
        // The stuck view is built again from the current data.
        mStuckPosition = -1;
        removeAllViews();

        // With no list, mListAdapter is cleared, so the header positions are cleared too, and
        // updateView finds no stuck view since it has no first visible position.
        if (null == mListView) {
            mListAdapter = null;
            updateStickyViewPositions();
            updateView();
            return;
        }

        mListAdapter = mListView.getAdapter();
        // The casts in updateStickyViewPositions and addStickyView depend on this check; an
        // adapter implementing only one interface is rejected here.
        if (!(mListAdapter instanceof StickyListAdapter && mListAdapter instanceof NewViewListAdapter))
            throw new IllegalArgumentException("list adapter must implement StickyListAdapter and NewViewAdapter");
        mListAdapter.registerDataSetObserver(mDataSetObserver);

        updateStickyViewPositions();
        updateView();
    }


    /**
     * Updates {@link #mStickyViewPositions} by going through the list and
     * saving the positions for items that return true.
     */
    protected void updateStickyViewPositions() {
        if (null == mListAdapter) {
            mStickyViewPositions = null;
        } else {
            mStickyViewPositions = new ArrayList<Integer>();
            StickyListAdapter stickyAdapter = (StickyListAdapter) mListAdapter;

            // Every position is queried once per data change, so the cost grows with the adapter's
            // count; the positions are stored in ascending order, which both searches below rely
            // on.
            for (int i = 0; i < mListAdapter.getCount(); i++)
                if (stickyAdapter.willStickToTop(i))
                    mStickyViewPositions.add(i);
        }
    }

    /**
     * Returns the position of the first header before <code>forPosition</code>.
     * It is defined that <code>forPosition</code> may refer to a header,
     * in which case <code>forPosition</code> is returned.
     *
     * @param forPosition The reference position for which the previous header is searched.
     * @return The previous header position. -1 if no header is found.
     */
    protected int getStickyPositionBefore(int forPosition) {
        if (null == mStickyViewPositions || null == mListView || null == mListAdapter || 0 == mListAdapter.getCount())
            return -1;

        // Walking backwards returns the largest header position not greater than forPosition.
        // Example: headers at 0, 5, 12 and forPosition 7 give 5.
        for (int i = mStickyViewPositions.size() - 1; i >= 0; i--)
            if (mStickyViewPositions.get(i) <= forPosition)
                return mStickyViewPositions.get(i);

        return -1;
    }

    /**
     * Returns the position of the first header after <code>forPosition</code>.
     * It is defined that <code>forPosition</code> may refer to a header,
     * in which case <code>forPosition</code> is returned.
     *
     * @param forPosition The reference position for which the next header is searched.
     * @return The next header position. -1 if no header is found.
     */
    protected int getStickyPositionAfter(int forPosition) {
        if (null == mStickyViewPositions || null == mListView || null == mListAdapter || 0 == mListAdapter.getCount())
            return -1;

        // Walking forwards returns the smallest header position not less than forPosition.
        // Example: headers 0, 5, 12 and forPosition 6 give 12.
        for (int i = 0; i < mStickyViewPositions.size(); i++)
            if (mStickyViewPositions.get(i) >= forPosition)
                return mStickyViewPositions.get(i);

        return -1;
    }

    /**
     * Invoke this method every time a parameter that is used for the calculation of the top view changes.
     * This would include when the list scrolls or its data set changes.
     */
    protected void updateView() {
        // We test if the stuck position should change in all possible situations when this method is called
        // aka, paramter for the caluation has changed
        int stickyViewPosition = null == mListView ? -1 : getStickyPositionBefore(mListView.getFirstVisiblePosition());
        // When the header is unchanged, the existing view is kept and only its margin and
        // visibility are refreshed, so scrolling does not create a new view on every callback.
        if (mStuckPosition == stickyViewPosition) {
            if (mStuckPosition != -1)
                updateStuckView();
            // nothing else to do if the stuck position hasn't changed
            return;
        }

        // The wrapper's children are rebuilt whenever the stuck header changes; updateStuckView
        // relies on the sticky view being child 0.
        removeAllViews();
        // This is assigned before addStickyView, which builds its view from mStuckPosition.
        mStuckPosition = stickyViewPosition;
        if (-1 == mStuckPosition)
            return;

        addStickyView();
        updateStuckView();
    }

    /**
     * Adds the sticky view at the top of the wrapper layout
     */
    protected void addStickyView() {
        if (null == mListAdapter)
            return;

        NewViewListAdapter newViewAdapter = (NewViewListAdapter) mListAdapter;
        View stickyView = newViewAdapter.newView(mStuckPosition, this);
        // A null view from the adapter leaves the wrapper without children, and updateStuckView
        // then does nothing.
        if (null == stickyView)
            return;

        // add the view then measure it and then layout it. the params shouldnt change. 
        addView(stickyView);
        ViewGroup.LayoutParams lp = generateDefaultLayoutParams();
        // The view is measured and laid out here so its height is known at once, before the next
        // layout pass, for the margin calculation in updateStuckView.
        measureChild(stickyView, lp.width, lp.height);
        stickyView.layout(0, 0, stickyView.getMeasuredWidth(), stickyView.getMeasuredHeight());
    }

    /**
     * This should be invoked any time after {@link #addStickyView()}. This is used to bring
     * the sticky view back out again when the next header reaches the top. It will bring it back
     * controlling the layout "top margin" as well as the {@link android.view.View#INVISIBLE} state.
     * The parent should be a RelativeLayout as this is what it would have been originally anyway
     */
    protected void updateStuckView() {
        if (null == mListView || getChildCount() == 0 || mStuckPosition == -1)
            return;

        // Move our header's top edge to match with the next item if the item is near the top of the
        // list
        int stickyViewTopMargin = 0;

        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        // Searching from mStuckPosition + 1 skips the current header, because
        // getStickyPositionAfter returns its argument when that argument is itself a header.
        int position2 = getStickyPositionAfter(mStuckPosition + 1);

        View stickyView = getChildAt(0);
        // if the actual header is fully shown at the top or there are no views yet (initial loading of data) then make INVISIBLE
        boolean hiddenVisibility = mListView.getChildCount() == 0 || (firstVisiblePosition == mStuckPosition && mListView.getChildAt(0).getTop() >= 0);
        stickyView.setVisibility(hiddenVisibility ? View.INVISIBLE : View.VISIBLE);

        // There is a second title to worry about
        if (-1 != position2 && position2 == firstVisiblePosition + 1 && mListView.getChildCount() >= 2) {
            View view2 = mListView.getChildAt(1);
            // With the next header as the second visible row, the margin is that row's top minus
            // the stuck view's height and the divider, so the stuck view's bottom edge sits just
            // above the incoming header. Example: row top 30, view height 40, divider 2 gives -12,
            // shifting the view 12 pixels up.
            stickyViewTopMargin = view2.getTop() - stickyView.getHeight() - mListView.getDividerHeight();
            // this bring this top margin and marries it with the view coming underneath for a buttery smooth scroll
            stickyViewTopMargin = Math.min(stickyViewTopMargin, 0);
        }

        // set the top margin on the layout
        RelativeLayout.LayoutParams lp = (LayoutParams) stickyView.getLayoutParams();
        lp.topMargin = stickyViewTopMargin;
        stickyView.requestLayout();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        ViewGroup.LayoutParams lp = super.generateDefaultLayoutParams();
        // Height is WRAP_CONTENT so the sticky view takes its natural height and does not fill the
        // wrapper over the list.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return lp;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // not used but here for the interface
    }

    @Override
    public void onScroll(AbsListView view, int first, int visibleItemCount, int totalItemCount) {
        // Every scroll callback checks again which header should be stuck and where it sits.
        updateView();
    }

}
