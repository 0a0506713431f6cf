package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * Extension of {@link ArrayAdapter} to allow for the use of automatically populated view holder
 * wrappers to help with reducing findViewById calls. Automatically handles inflating of view
 * resources and populating of row view with defined values for the row object. The recycling of the
 * view holder will be automatically called, but if recycling functionality is to be overridden then
 * call should be made to:
 * <p>
 * <code>
 * super.onMovedToScrapHeap(view);
 * </code>
 * </p>
 *
 * Specify the row view wrapper class
 * and override the updateRow method to use the wrapper. Should be used in conjunction with the
 * {@link JSACustomRowWrapper} to hold object references to the row's view object references
 * (minimise call to findViewById).
 *
 * <p>
 * Use this adapters in combination with {@link JSACategoryListAdapter} to seperate linked lists into
 * categories of seperators which will stick to the top of the list when scrolled.
 * </p>
 */
public abstract class JSACustomArrayAdapter<T, W extends JSACustomRowWrapper> extends ArrayAdapter<T> implements
		JSAViewTypeIndexedAdapter, AbsListView.RecyclerListener {

	private final Class<W>				mWrapperClass;
	private final LayoutInflater		mLayoutInflater;
	private final int[]					mResourceIds;
	private Constructor<W>				mWrapperConstructor;
	private Constructor<W>				mWrapperContextConstructor;

	private final JSAAdapterSelectionMixin	mSelectionMixin;

	public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int resource, T[] objects) {
		this(wrapperClass, context, new int[] { resource }, objects);
	}

	public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int[] resources, T[] objects) {
		// A null array becomes an empty one, but an array-backed list is fixed size, so later add
		// calls throw UnsupportedOperationException.
		super(context, resources[0], objects != null ? objects : (T[]) new Object[0]);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectionMixin = new JSAAdapterSelectionMixin();
		mWrapperClass = wrapperClass;
		mResourceIds = resources;
		initialiseWrapperConstructor();
	}

	public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int textViewResourceId, List<? extends T> objects) {
		this(wrapperClass, context, new int[] { textViewResourceId }, objects);
	}

	public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int[] textViewResourceIds, List<? extends T> objects) {
		super(context, textViewResourceIds[0], objects != null ? (List<T>)objects : new ArrayList<T>());
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectionMixin = new JSAAdapterSelectionMixin();
		mWrapperClass = wrapperClass;
		mResourceIds = textViewResourceIds;
		initialiseWrapperConstructor();
	}

	/**
	 * Prefers a wrapper constructor taking (Context, View) and falls back to (View). If neither
	 * exists, both fields stay null and row creation later fails and is logged.
	 */
	protected void initialiseWrapperConstructor() {
		// check for the constructor with Context first
		try {
			// The lookup returns null instead of throwing, so a missing Context constructor simply
			// triggers the fallback.
			mWrapperContextConstructor = JSAObjectUtil.getDeclaredConstructorNoException(mWrapperClass, Context.class,
					View.class);
			if (mWrapperContextConstructor != null) {
				// setAccessible allows non-public wrapper constructors to be used.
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
	public List<Integer> getItemViewTypeIds() {
		return JSAIntegerUtil.toArrayList(mResourceIds);
	}

	@Override
	public int getViewTypeCount() {
		// Each resource id is its own view type, so getItemViewType must return an index within
		// mResourceIds.
		return mResourceIds.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflateRow(position, parent);
		}

		// A recycled view already carries its wrapper in the tag; a fresh inflation has none and
		// gets one built below.
		JSACustomRowWrapper wrapper = (JSACustomRowWrapper)convertView.getTag();
		if (wrapper == null) {
			try {
				if (mWrapperContextConstructor != null) {
					wrapper = mWrapperContextConstructor.newInstance(getContext(), convertView);
				} else {
					wrapper = mWrapperConstructor.newInstance(convertView);
				}
				convertView.setTag(wrapper);
			} catch (Exception e) {
				JSALogUtil.e("error creating row wrapper, ensure wrapper class is static: " + mWrapperClass, e);
				// Without a wrapper the row is returned unpopulated rather than crashing the list.
				return convertView;
			}
		}

		try {
			// Row update errors are logged so that one bad row does not break the whole list.
			updateRow((W)wrapper, position);
		} catch (RuntimeException e) {
			JSALogUtil.e("error updating row", e);
		}
		return convertView;
	}

	/**
	 * @return the layout inflater
	 */
	protected LayoutInflater getLayoutInflater() {
		return mLayoutInflater;
	}

	/**
	 * @param position
	 * @param parent
	 * @return newly inflated and prepared view
	 */
	protected View inflateRow(int position, ViewGroup parent) {
		// The view type is used directly as an index, so it must be between 0 and the resource
		// count minus 1.
		int resourceId = mResourceIds[getItemViewType(position)];
		return mLayoutInflater.inflate(resourceId, parent, false);
	}

	/**
	 * Update row view values with given data for the given position in the list
	 * @param wrapper
	 * @param position
	 */
	protected void updateRow(W wrapper, int position) {
		try {
			updateRow(wrapper, getItem(position));
		} catch (RuntimeException e) {
			JSALogUtil.e("error updating row", e);
		}
	}

	/**
	 * Update row view values with given data for the given row object.
	 * @param wrapper
	 * @param rowObject
	 */
	protected abstract void updateRow(W wrapper, T rowObject);


	/**
	 * Check for recycling method and call this for a view holder wrapper
	 * @param wrapper
	 */
	protected void onRowRecycled(W wrapper) {
		// override to recycle wrapper view references into pool if required
	}

	// implements RecyclerListener

	@Override
	public void onMovedToScrapHeap(View view) {
		try {
			@SuppressWarnings("unchecked")
			W wrapper = (W)view.getTag();
			// The tag may be null or of another type if wrapper creation failed; the resulting
			// exceptions are caught and logged.
			onRowRecycled(wrapper);
		} catch (Exception e) {
			JSALogUtil.e("error recycling row", e);
		}
	}

	/**
	 * Adds all items of the collection. If {@link ArrayAdapter} supports the addAll method then it's
	 * used, otherwise each item is added individually.
	 *
	 * @param collection
	 */
	public void addAllSupport(Collection<? extends T> collection) {
		// Uses the platform addAll when reflection finds it, otherwise adds items one by one, each
		// add notifying separately.
		if (addAll(this, collection)) {
			return;
		}
		try {
			for (T item : collection) {
				this.add(item);
			}
		} catch (UnsupportedOperationException e) {
			// The one-by-one fallback fails on adapters built from a fixed-size array.
			throw new RuntimeException(
			"ArrayAdapter cannot be initialised with T[] and then have items added (Arrays.ArrayList is static). Initialise with List<T>.");
		}
	}

	public void addAllSupport(T[] items) {
		addAllSupport(JSAArrayUtil.toArrayList(items));
	}

	// selection mixin methods

	public void setSelectedIndex(int index) {
		// Each selection change refreshes the list only when the mixin reports a change, which
		// avoids needless redraws.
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

	// helper methods

	/**
	 * Invokes the {@link ArrayAdapter} addAll method via reflection
	 * @param adapter
	 * @param c
	 * @return false on failure
	 */
	protected static <T> boolean addAll(ArrayAdapter<T> adapter, Collection<? extends T> c) {
		try {
			@SuppressWarnings("rawtypes")
			Method addAllMethod = ArrayAdapter.class.getMethod("addAll", new Class[] { Collection.class });
			addAllMethod.invoke(adapter, new Object[] { c });
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
