package nz.co.meldavia.android.widget.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Keeps the selected row indices for an adapter. Each change reports whether the selection actually changed, so the
 * adapter only notifies its observers when there is something to redraw.
 */
public class JSAAdapterSelectionMixin {

	/** Kept sorted, so the single selected index is the lowest one. */
	private final TreeSet<Integer>	mSelectedIndices = new TreeSet<Integer>();

	/**
	 * Makes index the only selected index; a negative index (no position) clears the selection.
	 * @return true if the selection changed
	 */
	public boolean setSelectedIndex(int index) {
		if (index < 0) {
			return clearSelectedIndices();
		}
		// The index is already the only one selected, so there is nothing to redraw.
		if (mSelectedIndices.size() == 1 && mSelectedIndices.contains(index)) {
			return false;
		}
		mSelectedIndices.clear();
		mSelectedIndices.add(index);
		return true;
	}

	/**
	 * Replaces the selection with the given indices (null clears it).
	 * @return true if the selection changed
	 */
	public boolean setSelectedIndices(List<Integer> indices) {
		// The lists are compared as sets, so order and duplicates do not count as a change: [3, 1,
		// 1] equals a selection of {1, 3}.
		TreeSet<Integer> selection = new TreeSet<Integer>();
		if (indices != null) {
			selection.addAll(indices);
		}
		if (selection.equals(mSelectedIndices)) {
			return false;
		}
		mSelectedIndices.clear();
		mSelectedIndices.addAll(selection);
		return true;
	}

	/**
	 * @return true if index was not selected before
	 */
	public boolean selectIndex(int index) {
		return mSelectedIndices.add(index);
	}

	/**
	 * @return true if index was selected before
	 */
	public boolean unselectIndex(int index) {
		return mSelectedIndices.remove(index);
	}

	/**
	 * @return true if anything was selected before
	 */
	public boolean clearSelectedIndices() {
		if (mSelectedIndices.isEmpty()) {
			return false;
		}
		mSelectedIndices.clear();
		return true;
	}

	/**
	 * Selects index if it is not selected, otherwise unselects it; this always changes the selection.
	 * @return true
	 */
	public boolean toggleIndexSelection(int index) {
		// remove returns false only when the index was not selected, which is exactly when it must
		// be added.
		if (!mSelectedIndices.remove(index)) {
			mSelectedIndices.add(index);
		}
		return true;
	}

	/**
	 * @return the lowest selected index, or -1 if nothing is selected
	 */
	public int getSelectedIndex() {
		return mSelectedIndices.isEmpty() ? -1 : mSelectedIndices.first();
	}

	/**
	 * @return a copy of the selected indices in ascending order
	 */
	public List<Integer> getSelectedIndices() {
		return new ArrayList<Integer>(mSelectedIndices);
	}

	public boolean isIndexSelected(int index) {
		return mSelectedIndices.contains(index);
	}
}
