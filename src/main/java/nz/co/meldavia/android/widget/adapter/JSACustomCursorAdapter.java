/*
 * Binds cursor rows to inflated layouts, each carrying a reflectively built holder object in its
 * tag. newView picks a layout from mResourceIds by the row's view type, builds the holder with a
 * (Context, View) constructor or else a (View) one, stores it as the tag and fills it. bindView
 * reuses that tag when rows are recycled. A selection mixin holds the selected indices, and each
 * change it reports triggers a redraw. Item ids can come from a named long column instead of the
 * cursor default.
 */
package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * Recommended use is with from the {@link LoaderCallbacks} implementation to update the adapter, by call changeCursor from
 * onLoadFinished.
 *
 */
public abstract class JSACustomCursorAdapter<W extends JSACustomRowWrapper> extends CursorAdapter implements JSAViewTypeIndexedAdapter, AbsListView.RecyclerListener {

	private final Class<W>				mWrapperClass;
	private final LayoutInflater		mLayoutInflater;
	private Constructor<W>				mWrapperConstructor;
	/**
	 * This is preferred when found, and while it is set mWrapperConstructor stays null.
	 */
	private Constructor<W>				mWrapperContextConstructor;
	private final JSAAdapterSelectionMixin	mSelectionMixin;
	/**
	 * The context passed to the constructor, returned by getContext and handed to the (Context,
	 * View) holder constructor.
	 */
	private final Context				mThemedContext;
	/**
	 * Indexed by view type, so getItemViewType must return values from 0 to length minus 1.
	 */
	private final int[]					mResourceIds;
	/**
	 * Null keeps the default item id from CursorAdapter.
	 */
	private final String				mUniqueLongIdColumnName;

	public JSACustomCursorAdapter(Class<W> wrapperClass, Context context, Cursor c, int resource) {
		this(wrapperClass, context, c, new int[] { resource });
	}

	public JSACustomCursorAdapter(Class<W> wrapperClass, Context context, Cursor c, int[] resources) {
		this(wrapperClass, context, c, resources, null);
	}

	public JSACustomCursorAdapter(Class<W> wrapperClass, Context context, Cursor c, int resource, String uniqueLongIdColumnName) {
		this(wrapperClass, context, c, new int[] { resource }, uniqueLongIdColumnName);
	}

	public JSACustomCursorAdapter(Class<W> wrapperClass, Context context, Cursor c, int[] resources, String uniqueLongIdColumnName) {
		super(context, c);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectionMixin = new JSAAdapterSelectionMixin();
		mWrapperClass = wrapperClass;
		mThemedContext = context;
		mResourceIds = resources;
		mUniqueLongIdColumnName = uniqueLongIdColumnName;
		// This runs last so that mWrapperClass is already assigned when the constructors are
		// looked up.
		initialiseWrapperConstructor();
	}

	protected void initialiseWrapperConstructor() {
		// check for the constructor with Context first
		try {
			// A null result falls through to the (View) constructor. If that is also absent, the
			// exception is logged and both constructors stay null, so newView later logs an error
			// and returns an untagged view.
			mWrapperContextConstructor = JSAObjectUtil.getDeclaredConstructorNoException(mWrapperClass, Context.class,
					View.class);
			if (mWrapperContextConstructor != null) {
				// setAccessible lets non-public holder constructors be invoked.
				mWrapperContextConstructor.setAccessible(true);
			} else {
				mWrapperConstructor = mWrapperClass.getDeclaredConstructor(View.class);
				mWrapperConstructor.setAccessible(true);
			}
		} catch (Exception e) {
			JSALogUtil.e("error initialising row wrapper constructor, ensure wrapper class is static: " + mWrapperClass, e);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag is set in newView; if holder creation failed there, it is null and updateRow
		// receives null.
		JSACustomRowWrapper wrapper = (JSACustomRowWrapper)view.getTag();

		try {
			updateRow((W)wrapper, cursor);
		} catch (RuntimeException e) {
			JSALogUtil.e("error updating row", e);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The cursor is already moved to the row being created, so its position gives the view
		// type; for example, type 1 inflates mResourceIds[1].
		int resourceId = mResourceIds[getItemViewType(cursor.getPosition())];
		View view = mLayoutInflater.inflate(resourceId, parent, false);
		JSACustomRowWrapper wrapper = null;
		try {
			if (mWrapperContextConstructor != null) {
				wrapper = mWrapperContextConstructor.newInstance(getContext(), view);
			} else {
				wrapper = mWrapperConstructor.newInstance(view);
			}
			// The tag is stored before filling so that bindView can find the holder on recycled
			// views.
			view.setTag(wrapper);
		} catch (Exception e) {
			JSALogUtil.e("error creating row wrapper, ensure wrapper class is static: " + mWrapperClass, e);
			return view;
		}

		// Failures in updateRow are only logged, and the view is still returned.
		try {
			updateRow((W)wrapper, cursor);
		} catch (RuntimeException e) {
			JSALogUtil.e("error updating row", e);
		}
		return view;
	}

	/**
	 * @return the layout inflater
	 */
	protected LayoutInflater getLayoutInflater() {
		return mLayoutInflater;
	}

	/**
	 * Update row view values with given data for the given cursor.
	 * @param wrapper
	 * @param cursor
	 */
	protected abstract void updateRow(W wrapper, Cursor cursor);

	/**
	 * Check for recycling method and call this for a view holder wrapper
	 * @param wrapper
	 */
	protected void onRowRecycled(W wrapper) {
		// override to recycle wrapper view references into pool if required
	}

	public Context getContext() {
		return mThemedContext;
	}

	// implements RecyclerListener

	@Override
	public void onMovedToScrapHeap(View view) {
		try {
			@SuppressWarnings("unchecked")
			W wrapper = (W)view.getTag();
			// The tag is null here if holder creation failed in newView.
			onRowRecycled(wrapper);
		} catch (Exception e) {
			JSALogUtil.e("error recycling row", e);
		}
	}

	@Override
	public List<Integer> getItemViewTypeIds() {
		return JSAIntegerUtil.toArrayList(mResourceIds);
	}

	@Override
	public int getViewTypeCount() {
		return mResourceIds.length;
	}

	@Override
	public long getItemId(int position) {

		// return standard result if no column name was specified
		if (mUniqueLongIdColumnName == null) {
			return super.getItemId(position);
		}

		Cursor cursorAt = getCursor();
		if (cursorAt == null) {
			// With no cursor, or a position the cursor cannot move to, the id is 0.
			return 0;
		} else if (!cursorAt.moveToPosition(position)) {
			return 0;
		}
		// getColumnIndexOrThrow throws IllegalArgumentException if the named column is not in the
		// cursor.
		return cursorAt.getLong(cursorAt.getColumnIndexOrThrow(mUniqueLongIdColumnName));
	}

	// selection mixin methods

	public void setSelectedIndex(int index) {
		// The mixin returns false when the selection did not change, and then no redraw is
		// requested.
		if(!mSelectionMixin.setSelectedIndex(index)) {
			return;
		}
		notifyDataSetChanged();
	}

	public void setSelectedIndices(List<Integer> indices) {
		if(!mSelectionMixin.setSelectedIndices(indices)) {
			return;
		}
		notifyDataSetChanged();
	}

	public void selectIndex(int index) {
		if(!mSelectionMixin.selectIndex(index)) {
			return;
		}
		notifyDataSetChanged();
	}

	public void unselectIndex(int index) {
		if(!mSelectionMixin.unselectIndex(index)) {
			return;
		}
		notifyDataSetChanged();
	}

	public void clearSelectedIndices() {
		if(!mSelectionMixin.clearSelectedIndices()) {
			return;
		}
		notifyDataSetChanged();
	}

	public void toggleIndexSelection(int index) {
		if(!mSelectionMixin.toggleIndexSelection(index)) {
			return;
		}
		notifyDataSetChanged();
	}

	public int getSelectedIndex() {
		return mSelectionMixin.getSelectedIndex();
	}

	public List<Integer> getSelectedIndices() {
		return mSelectionMixin.getSelectedIndices();
	}

	public boolean isIndexSelected(int index) {
		return mSelectionMixin.isIndexSelected(index);
	}

}
