package nz.co.meldavia.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager whose pages wrap around: paging on from the last page shows the first one again, and back from the first
 * shows the last. The adapter given to setAdapter is repeated many times over and the pager starts in the middle of
 * the repeats, on the adapter's first page. Adapters of fewer than {@link #MIN_CYCLIC_COUNT} pages are shown as they
 * are, since a page and its neighbours would otherwise be the same page.
 */
public class JSACyclicViewPager extends ViewPager {

    public static final int MIN_CYCLIC_COUNT = 3;
    /** Times the pages are repeated; enough that the ends cannot be reached by swiping. */
    protected static final int CYCLES = 1000;

    public JSACyclicViewPager(Context context) {
        super(context);
    }

    public JSACyclicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (adapter == null) {
            super.setAdapter(null);
            return;
        }

        CyclicPagerAdapter cyclicAdapter = new CyclicPagerAdapter(adapter);
        super.setAdapter(cyclicAdapter);
        // Starting at count × CYCLES / 2 leaves equal room both ways and lands on the wrapped
        // adapter's first page. With 4 pages the start is 4 × 500 = 2000, and 2000 % 4 = 0. Plain
        // adapters start at 0.
        super.setCurrentItem(cyclicAdapter.isCyclic() ? adapter.getCount() * (CYCLES / 2) : 0, false);
    }

    /**
     * Presents the pages of the wrapped adapter CYCLES times over, passing each position on as the position within the
     * wrapped adapter.
     */
    protected static class CyclicPagerAdapter extends PagerAdapter {

        protected final PagerAdapter mAdapter;

        protected CyclicPagerAdapter(PagerAdapter adapter) {
            mAdapter = adapter;
            // The pager observes only this wrapper, so a change in the wrapped adapter has to be
            // passed on for the pager to read the new count.
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * This is checked on every call. A data change that takes the count across
         * MIN_CYCLIC_COUNT therefore switches between the repeated and the plain layout.
         */
        protected boolean isCyclic() {
            return mAdapter.getCount() >= MIN_CYCLIC_COUNT;
        }

        protected int toAdapterPosition(int position) {
            // With 4 pages, position 2001 becomes 2001 % 4 = 1. Plain adapters get the position
            // unchanged.
            return isCyclic() ? position % mAdapter.getCount() : position;
        }

        @Override
        public int getCount() {
            // With 4 pages the pager sees 4 × 1000 = 4000 positions.
            return isCyclic() ? mAdapter.getCount() * CYCLES : mAdapter.getCount();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mAdapter.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return mAdapter.instantiateItem(container, toAdapterPosition(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mAdapter.destroyItem(container, toAdapterPosition(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mAdapter.setPrimaryItem(container, toAdapterPosition(position), object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mAdapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mAdapter.isViewFromObject(view, object);
        }

        @Override
        public Parcelable saveState() {
            return mAdapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mAdapter.restoreState(state, loader);
        }

        @Override
        public int getItemPosition(Object object) {
            // a page that keeps its place keeps it in every repeat; any other answer rebuilds the page
            int position = mAdapter.getItemPosition(object);
            return position == POSITION_UNCHANGED ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mAdapter.getPageTitle(toAdapterPosition(position));
        }

        @Override
        public float getPageWidth(int position) {
            return mAdapter.getPageWidth(toAdapterPosition(position));
        }
    }
}
