package nz.co.meldavia.android.widget.adapter;

import android.view.View;

import nz.co.meldavia.android.proguard.JSAKeep;

/**
 * Basic wrapper which holds reference to the row view of a list, kept as the row's tag by
 * {@link JSACustomArrayAdapter} and {@link JSACustomCursorAdapter} (minimise calls to findViewById). It is the list
 * form of {@link JSACustomViewHolder}: the row's clicks are left to the list's item click handling.
 * <p>
 * Extend it with the view references of the row and give the subclass a (View) constructor.
 * </p>
 */
@JSAKeep
public abstract class JSACustomRowWrapper extends JSACustomViewHolder {

	/**
	 * @param row View for the row to wrap
	 */
	@JSAKeep
	public JSACustomRowWrapper(View row) {
		// Rows are passed false here. Per the class comment, the list's item click handling keeps
		// the row's clicks.
		super(row, false);
	}
}
