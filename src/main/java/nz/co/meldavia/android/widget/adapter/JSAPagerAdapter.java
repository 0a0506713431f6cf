package nz.co.meldavia.android.widget.adapter;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;

/**
 * PagerAdapter that can be observed by containers other than a ViewPager (e.g.
 * {@link nz.co.meldavia.android.widget.JSAAnimatingPagerFrameLayout}); registered observers are told on
 * notifyDataSetChanged.
 */
public abstract class JSAPagerAdapter extends PagerAdapter {

	/**
	 * Lets a container other than a ViewPager be told of notifyDataSetChanged.
	 */
	public void registerObserver(DataSetObserver observer) {
		registerDataSetObserver(observer);
	}

	public void unregisterObserver(DataSetObserver observer) {
		unregisterDataSetObserver(observer);
	}
}
