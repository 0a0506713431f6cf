package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.RecyclerListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Compatibility based helper class
 *
 */
public class JSAListUtil {

	/**
	 * Set the adapter on an absListView object
	 *
	 * @param absListView
	 * @param adapter
	 * @return whether it worked or not
	 */
	public static boolean setAdapter(AbsListView absListView, ListAdapter adapter) {
		// GridView is tried after ListView, and any other AbsListView leaves the adapter unset and
		// returns false.
		if (absListView instanceof ListView) {
			((ListView) absListView).setAdapter(adapter);
			return true;
		} else if (absListView instanceof GridView) {
			((GridView) absListView).setAdapter(adapter);
			return true;
		}
		return false;
	}

	/**
	 * Set the recycler listener on an absListView object
	 *
	 * @param absListView
	 * @param listener
	 * @return whether it worked or not
	 */
	public static boolean setRecyclerListener(AbsListView absListView, RecyclerListener listener) {
		if (absListView instanceof ListView) {
			((ListView) absListView).setRecyclerListener(listener);
			return true;
		} else if (absListView instanceof GridView) {
			((GridView) absListView).setRecyclerListener(listener);
			return true;
		}
		return false;
	}

	/**
	 * Set the choice mode
	 *
	 * @param absListView
	 * @param choiceMode
	 * @return whether it worked or not
	 */
	@SuppressLint("NewApi")
	public static boolean setChoiceMode(AbsListView absListView, int choiceMode) {
		// only supported on honeycomb+
		if (JSADeviceUtil.isHoneycomb()) {
			// On Honeycomb and later the AbsListView method covers grids too; before that only
			// ListView has it.
			absListView.setChoiceMode(choiceMode);
			return true;
		} else if (absListView instanceof ListView) { // list view has this function, grid view does not
			((ListView) absListView).setChoiceMode(choiceMode);
			return true;
		}
		return false;
	}

	/**
	 * Clear choices
	 *
	 * @param absListView
	 * @return whether it worked or not
	 */
	@SuppressLint("NewApi")
	public static boolean clearChoices(AbsListView absListView) {
		// only supported on honeycomb+
		if (JSADeviceUtil.isHoneycomb()) {
			absListView.clearChoices();
			return true;
		} else if (absListView instanceof ListView) { // list view has this function, grid view does not
			((ListView) absListView).clearChoices();
			return true;
		}
		return false;
	}

	/**
	 * Set an item checked
	 *
	 * @param absListView
	 * @param position
	 * @param value
	 * @return whether it worked or not
	 */
	@SuppressLint("NewApi")
	public static boolean setItemChecked(AbsListView absListView, int position, boolean value) {
		// only supported on honeycomb+
		if (JSADeviceUtil.isHoneycomb()) {
			absListView.setItemChecked(position, value);
			return true;
		} else if (absListView instanceof ListView) { // list view has this function, grid view does not
			((ListView) absListView).setItemChecked(position, value);
			return true;
		}
		return false;
	}

	/**
	 * Return whether the item is checked
	 *
	 * @param absListView
	 * @param position
	 * @return whether it's checked or not
	 */
	@SuppressLint("NewApi")
	public static boolean isItemChecked(AbsListView absListView, int position) {
		// only supported on honeycomb+
		if (JSADeviceUtil.isHoneycomb()) {
			return absListView.isItemChecked(position);
		} else if (absListView instanceof ListView) { // list view has this function, grid view does not
			// Unsupported views always report unchecked rather than failing.
			return ((ListView) absListView).isItemChecked(position);
		}
		return false;
	}

	/**
	 * Replace getCheckItemPosition in listview
	 *
	 * @param absListView
	 * @return the checked position, or INVALID_POSITION if unsupported
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static int getCheckedItemPosition(AbsListView absListView) {
		// Null is rejected here, while the setters above would instead throw NullPointerException.
		if (absListView == null) {
			throw new IllegalArgumentException();
		}

		// only supported on honeycomb+
		if (JSADeviceUtil.isHoneycomb()) {
			return absListView.getCheckedItemPosition();
		} else if (absListView instanceof ListView) { // list view has this function, grid view does not
			return ((ListView) absListView).getCheckedItemPosition();
		}
		// Returns INVALID_POSITION for a GridView before Honeycomb, the same value as "nothing
		// checked".
		return AdapterView.INVALID_POSITION;
	}

	/**
	 * Replace getCheckedItemPositions() in listview
	 *
	 * @param absListView
	 * @return the checked positions, or null if unsupported
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static SparseBooleanArray getCheckedItemPositions(AbsListView absListView) {
		if (absListView == null) {
			throw new IllegalArgumentException();
		}

		// only supported on honeycomb+
		if (JSADeviceUtil.isHoneycomb()) {
			return absListView.getCheckedItemPositions();
		} else if (absListView instanceof ListView) { // list view has this function, grid view does not
			return ((ListView) absListView).getCheckedItemPositions();
		}
		// Callers must handle null, since a pre-Honeycomb GridView has no checked positions to
		// report.
		return null;
	}

	/**
	 * Replacement for getCheckedItemCount
	 *
	 * @param absListView
	 * @return the checked item count, or 0 if unsupported
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static int getCheckedItemCount(AbsListView absListView) {
		if (absListView == null) {
			throw new IllegalArgumentException();
		}

		// only supported on honeycomb+
		if (JSADeviceUtil.isHoneycomb()) {
			return absListView.getCheckedItemCount();
		} else if (absListView instanceof ListView) { // list view has this function, grid view does not
			// Counts entries in the checked-positions array, which may include positions mapped to
			// false after unchecking.
			return ((ListView) absListView).getCheckedItemPositions().size();
		}
		// A pre-Honeycomb GridView always reports 0, the same as an empty selection.
		return 0;
	}

	/**
	 * Replacement for getCheckedItemIds
	 *
	 * @param absListView
	 * @return the checked item ids, or null if unsupported
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static long[] getCheckedItemIds(AbsListView absListView) {
		if (absListView == null) {
			throw new IllegalArgumentException();
		}

		// only supported on honeycomb+
		if (JSADeviceUtil.isHoneycomb()) {
			return absListView.getCheckedItemIds();
		} else if (absListView instanceof ListView) { // only list view has this function
			return ((ListView) absListView).getCheckedItemIds();
		}
		// Null means unsupported, not an empty selection.
		return null;
	}

	/**
	 * Sets the default list row background
	 *
	 * @param context
	 * @param view
	 */
	@SuppressLint("InlinedApi")
	public static void setDefaultListRowBackgroundResource(Context context, View view) {
		// The theme attribute is resolved only on Honeycomb and later; older devices fall back to
		// the platform list selector drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			// default list selector for select items
			view.setBackgroundResource(JSAResourceUtil.resolveThemeAttribute(context, android.R.attr.listChoiceBackgroundIndicator).resourceId);
		else
			view.setBackgroundResource(android.R.drawable.list_selector_background);
	}

	/**
	 * Return a view for a given index (does not take into consideration group headers)
	 *
	 * @param listView
	 * @param index
	 * @return view object
	 */
	public static View getListViewChild(ListView listView, int index) {
		if (listView == null) {
			throw new IllegalArgumentException();
		}

		if (index < 0) {
			throw new IllegalArgumentException("index invalid: " + index);
		}

		// compensate for header
		int headerViewCount = listView.getHeaderViewsCount();

		// adjust for visible positions
		final int firstPosition = listView.getFirstVisiblePosition() - headerViewCount;
		// Both bounds are shifted by the header count so the index counts adapter rows only, not
		// header rows.
		final int lastPosition = listView.getLastVisiblePosition() - headerViewCount;

		// Rows scrolled out of view have no child view, so null is returned.
		if (index < firstPosition) {
			return null;
		} else if (index > lastPosition) {
			return null;
		}

		// Children are indexed from the first visible row. Example: first visible 10, one header
		// gives firstPosition 9, so index 12 maps to child 3.
		return listView.getChildAt(index - firstPosition);
	}
}
