package nz.co.meldavia.android.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several {@link JSAViewTypeIndexedAdapter}s one after the other as a single list. View types are merged by
 * their ids, so child adapters that use the same layout share a view type. Add all child adapters before the merged
 * adapter is set on a list, as the list reads the view type count only once.
 */
public class JSAMergeAdapter extends BaseAdapter {

	protected final List<JSAViewTypeIndexedAdapter>	mAdapters = new ArrayList<JSAViewTypeIndexedAdapter>();
	protected final List<Integer>						mViewTypeIds = new ArrayList<Integer>();

	/** Passes the changes of a child adapter on to the observers of this adapter. */
	protected final DataSetObserver mChildObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public JSAMergeAdapter() {
		super();
	}

	/**
	 * Appends an adapter to the end of the merged list.
	 */
	public void addAdapter(JSAViewTypeIndexedAdapter adapter) {
		mAdapters.add(adapter);
		// Each id is added only once, in the order first seen, so a merged view type is the index
		// of its id. If child A has ids [10, 20] and child B has [20, 30], the merged list is [10,
		// 20, 30].
		for (Integer id : adapter.getItemViewTypeIds()) {
			if (!mViewTypeIds.contains(id)) {
				mViewTypeIds.add(id);
			}
		}
		// A change in any child changes the merged positions, so every child is observed.
		adapter.registerDataSetObserver(mChildObserver);
		notifyDataSetChanged();
	}

	/**
	 * @return the child adapter showing the given merged position, or null if no child covers it
	 */
	public JSAViewTypeIndexedAdapter getAdapter(int position) {
		if (position < 0) {
			return null;
		}
		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			int count = adapter.getCount();
			if (position < count) {
				return adapter;
			}
			// The position is made relative to the next child. With counts 3 and 5, merged
			// position 4 is position 1 of the second child.
			position -= count;
		}
		return null;
	}

	/**
	 * @return the position within its child adapter of the given merged position, or -1 if no child covers it
	 */
	public int getAdapterPosition(int position) {
		if (position < 0) {
			return -1;
		}
		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			int count = adapter.getCount();
			if (position < count) {
				return position;
			}
			position -= count;
		}
		return -1;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			count += adapter.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Only positions below getCount() are covered; beyond that getAdapter returns null.
		return getAdapter(position).getItem(getAdapterPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return getAdapter(position).getItemId(getAdapterPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		// A list needs at least one view type, even while no child has been added.
		return Math.max(1, mViewTypeIds.size());
	}

	@Override
	public int getItemViewType(int position) {
		JSAViewTypeIndexedAdapter adapter = getAdapter(position);
		int type = adapter.getItemViewType(getAdapterPosition(position));
		// The ignore value is passed on as it is, because it is not an index into the child's ids.
		if (type == Adapter.IGNORE_ITEM_VIEW_TYPE) {
			return type;
		}
		// the child's type indexes its own ids; the merged type is the index of that id here
		return mViewTypeIds.indexOf(adapter.getItemViewTypeIds().get(type));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getAdapter(position).getView(getAdapterPosition(position), convertView, parent);
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (JSAViewTypeIndexedAdapter adapter : mAdapters) {
			if (!adapter.areAllItemsEnabled()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return getAdapter(position).isEnabled(getAdapterPosition(position));
	}
}
