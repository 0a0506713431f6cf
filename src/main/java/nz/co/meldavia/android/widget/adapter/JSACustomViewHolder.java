package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import nz.co.meldavia.android.proguard.JSAKeep;

/**
 * Basic wrapper which holds reference to the row view. For use with {@link RecyclerView.Adapter}.
 * Clicks on the row are forwarded to the
 * {@link JSACustomRecyclerArrayAdapter.OnListItemClickListener} registered with the adapter.
 * <p>
 * Example usage is shown below, and should be extended further to update other view references:
 * </p>
 * <p>
 * <code>
 	class ExampleViewHolderWrapper extends JSACustomViewHolder {
 
		 public ExampleViewHolderWrapper(Context context, View row) {
		 	super(context, row);
		 }
 
		 public View getContentView() {
		 	return mRow;
		 }
 	}
 * </code>
 * </p>
 */
@JSAKeep
public abstract class JSACustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	/**
	 * mContext is null when the holder is built with the single-argument constructor.
	 */
	protected final Context mContext;
	protected final View mRow;
	private JSACustomRecyclerArrayAdapter.OnListItemClickListener mOnListItemClickListener;

	/**
	 * @param row View for the row to wrap
	 */
	@JSAKeep
	protected JSACustomViewHolder(View row) {
		super(row);
		mContext = null;
		mRow = row;
		// The holder registers itself as the row's click listener; a listener set on the row later
		// replaces it and stops item click forwarding.
		mRow.setOnClickListener(this);
	}

	/**
	 * @param row View for the row to wrap
	 * @param forwardClicks false leaves the row's clicks alone, e.g. for a list view row whose clicks the list view
	 *                      handles itself (see {@link JSACustomRowWrapper})
	 */
	@JSAKeep
	protected JSACustomViewHolder(View row, boolean forwardClicks) {
		super(row);
		mContext = null;
		mRow = row;
		if (forwardClicks) {
			mRow.setOnClickListener(this);
		}
	}

	/**
	 * @param context The context the adapter was constructed with
	 * @param row View for the row to wrap
	 */
	@JSAKeep
	public JSACustomViewHolder(Context context, View row) {
		super(row);
		mContext = context;
		mRow = row;
		mRow.setOnClickListener(this);
	}

	/**
	 * @return the context that created the adapter, which can then create all view holders
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * @return the root view of this row
	 */
	public View getRow() {
		return mRow;
	}

	public void setOnListItemClickListener(JSACustomRecyclerArrayAdapter.OnListItemClickListener listener) {
		mOnListItemClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (mOnListItemClickListener != null) {
			// getPosition reports the holder's current adapter position at the time of the click.
			mOnListItemClickListener.onListItemClick(v, getPosition());
		}
	}

}
