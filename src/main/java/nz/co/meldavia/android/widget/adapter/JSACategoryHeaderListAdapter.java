/*
 * A one-row list adapter for a category header. The row is created by the subclass's newView on
 * the first getView call, kept in mView, and returned from then on. The row always reports itself
 * as sticky and exposes its single view type id through getItemViewTypeIds.
 */
package nz.co.meldavia.android.widget.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.widget.JSACategoryHeaderListWrapper;

public abstract class JSACategoryHeaderListAdapter extends BaseAdapter implements JSACategoryHeaderListWrapper.StickyListAdapter, JSACategoryHeaderListWrapper.NewViewListAdapter, JSAViewTypeIndexedAdapter {

	protected View	mView;

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// This is null until getView has run at least once.
		return mView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and the cached view is reused for every call, so newView runs at
		// most once while mView stays non-null.
		if (mView == null) {
			mView = newView(position, parent);
		}
		return mView;
	}

	@Override
	public List<Integer> getItemViewTypeIds() {
		return JSAIntegerUtil.toArrayList(new int[] { getItemViewTypeId() });
	}

	/**
	 * @return the view type id constant to be used for the header
	 */
	protected abstract int getItemViewTypeId();

	@Override
	public abstract View newView(int position, ViewGroup parent);

	@Override
	public boolean willStickToTop(int position) {
		return true;
	}
}
