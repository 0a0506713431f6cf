/*
 * Forwards the sticky-header and new-view queries of a merged list to the child adapter that owns
 * a position. getAdapter finds that child and getAdapterPosition turns the merged position into
 * the child's own index before the call is passed on.
 */
package nz.co.meldavia.android.widget.adapter;

import android.view.View;
import android.view.ViewGroup;

import nz.co.meldavia.android.widget.JSACategoryHeaderListWrapper;

public class JSACategoryListAdapter extends JSAMergeAdapter implements JSACategoryHeaderListWrapper.StickyListAdapter, JSACategoryHeaderListWrapper.NewViewListAdapter {

	public JSACategoryListAdapter() {
		super();
	}

	@Override
	public boolean willStickToTop(int position) {
		JSAViewTypeIndexedAdapter adapter = getAdapter(position);
		// A position with no owning child, or owned by a child that does not implement the sticky
		// interface, never sticks.
		if (adapter == null) {
			return false;
		}
		if (!(adapter instanceof JSACategoryHeaderListWrapper.StickyListAdapter)) {
			return false;
		}
		return ((JSACategoryHeaderListWrapper.StickyListAdapter)adapter).willStickToTop(getAdapterPosition(position));
	}

	@Override
	public View newView(int position, ViewGroup parent) {
		JSAViewTypeIndexedAdapter adapter = getAdapter(position);
		// The result is null when the owning child is missing or cannot create a view on its own.
		if (adapter == null) {
			return null;
		}
		if (!(adapter instanceof JSACategoryHeaderListWrapper.NewViewListAdapter)) {
			return null;
		}
		return ((JSACategoryHeaderListWrapper.NewViewListAdapter)adapter).newView(getAdapterPosition(position), parent);
	}
}
