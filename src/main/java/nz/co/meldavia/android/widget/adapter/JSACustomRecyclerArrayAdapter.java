package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * A RecyclerView adapter that builds view holders by reflection from the given class, one layout
 * per view type.
 */
public abstract class JSACustomRecyclerArrayAdapter<T, H extends JSACustomViewHolder> extends
		RecyclerView.Adapter<H> {

	private final Class<H>				mWrapperClass;
	private final LayoutInflater		mLayoutInflater;
	private final int[] 				mResourceIds;

	private Context						mContext;
	private List<T> 					mObjects;
	private Constructor<H> 				mWrapperConstructor;
	private Constructor<H> 				mWrapperContextConstructor;
	private OnListItemClickListener 	mOnListItemClickListener;


	public JSACustomRecyclerArrayAdapter(Class<H> wrapperClass, Context context, int resource, T[] objects) {
		this(wrapperClass, context, new int[] { resource }, objects);
	}

	public JSACustomRecyclerArrayAdapter(Class<H> wrapperClass, Context context, int[] resources, T[] objects) {
		mContext = context;
		// The array is copied into a resizable list, so addAll and clear work on adapters
		// built from an array.
		mObjects = new ArrayList<T>(Arrays.asList(objects));
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mWrapperClass = wrapperClass;
		mResourceIds = resources;
		initialiseWrapperConstructor();
	}

	public JSACustomRecyclerArrayAdapter(Class<H> wrapperClass, Context context, int textViewResourceId, List<? extends T> objects) {
		this(wrapperClass, context, new int[] { textViewResourceId }, objects);
	}

	public JSACustomRecyclerArrayAdapter(Class<H> wrapperClass, Context context, int[] textViewResourceIds, List<? extends T> objects) {
		mContext = context;
		// A caller's list is used directly, not copied, so outside changes to it show in the
		// adapter.
		mObjects = objects != null ? (List<T>)objects : new ArrayList<T>();
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mWrapperClass = wrapperClass;
		mResourceIds = textViewResourceIds;
		initialiseWrapperConstructor();
	}


	protected void initialiseWrapperConstructor() {
		// check for the constructor with Context first
		try {
			mWrapperContextConstructor = JSAObjectUtil.getDeclaredConstructorNoException(mWrapperClass, Context.class,
					View.class);
			if (mWrapperContextConstructor != null) {
				mWrapperContextConstructor.setAccessible(true);
			} else {
				mWrapperConstructor = mWrapperClass.getDeclaredConstructor(View.class);
				mWrapperConstructor.setAccessible(true);
			}
		} catch (Exception e) {
			JSALogUtil.e("error initialising view holder constructor, ensure wrapper class is static: " + mWrapperClass, e);
		}
	}

	@Override
	public H onCreateViewHolder(ViewGroup parent, int viewType) {

		// viewType is used as an index into the resource ids, so getItemViewType must return a
		// valid index.
		View view = inflateRow(viewType, parent);
		try {
			H wrapper;
			if (mWrapperContextConstructor != null) {
				wrapper = mWrapperContextConstructor.newInstance(getContext(), view);
			} else {
				wrapper = mWrapperConstructor.newInstance(view);
			}
			// The listener is attached only when a holder is created, so setting it afterwards
			// does not reach existing holders.
			if (mOnListItemClickListener != null) {
				wrapper.setOnListItemClickListener(mOnListItemClickListener);
			}
			return wrapper;
		} catch (Exception e) {
			JSALogUtil.e("error creating row wrapper, ensure wrapper class is static: " + mWrapperClass, e);
		}
		// Returns null if holder construction fails; the failure has already been logged.
		return null;
	}

	@Override
	public void onBindViewHolder(H holder, int position) {
		updateRow(holder, position);
	}

	/**
	 * @return the layout inflater
	 */
	protected LayoutInflater getLayoutInflater() {
		return mLayoutInflater;
	}

	/**
	 * @param viewType
	 * @param parent
	 * @return newly inflated and prepared view
	 */
	protected View inflateRow(int viewType, ViewGroup parent) {
		int resourceId = mResourceIds[viewType];
		return mLayoutInflater.inflate(resourceId, parent, false);
	}

	/**
	 * Update row view values with given data for the given row object.
	 * @param holder
	 * @param position
	 */
	protected abstract void updateRow(H holder, int position);

	/**
	 * @param position Position of the row in the list
	 * @return the row object at the position
	 */
	public T getItem(int position) {
		// Returns null when there is no list; otherwise an invalid position throws from the list
		// itself.
		if (mObjects == null) {
			return null;
		}
		return mObjects.get(position);
	}

	@Override
	public int getItemCount() {
		return mObjects == null ? 0 : mObjects.size();
	}

	/**
	 * @return Context that the adapter was created with
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * Adds given data objects and notifies that the data set changed.
	 * @param objects
	 */
	public void addAll(Collection<? extends T> objects) {
		mObjects.addAll(objects);
		notifyDataSetChanged();
	}

	public void addAll(T ...objects) {
		Collections.addAll(mObjects, objects);
		notifyDataSetChanged();
	}

	/**
	 * Clears the adapter data set
	 */
	public void clear() {
		// Unlike addAll, this does not notify the adapter, so the caller must call
		// notifyDataSetChanged.
		mObjects.clear();
	}

	public List<Integer> getItemViewTypeIds() {
		return JSAIntegerUtil.toArrayList(mResourceIds);
	}

	/**
	 * Set a OnListItemClickListener to listen for item clicks so long as the row view
	 * has not had an OnClickListener assigned to it.
	 * 
	 * @param listener
	 */
	public void setOnListItemClickListener(OnListItemClickListener listener) {
		mOnListItemClickListener = listener;
	}

	@Override
	public void onViewRecycled(H holder) {
		super.onViewRecycled(holder);
	}
	
	public interface OnListItemClickListener {
		public void onListItemClick(View view, int position);
	}

}
