package nz.co.meldavia.android.widget.adapter;

import android.widget.ListAdapter;

import java.util.List;

/**
 * A list adapter whose view types are identified by ids (typically the layout resource ids): view type n of the
 * adapter is the id at index n. Adapters that share an id share the view type when merged by {@link JSAMergeAdapter},
 * so their rows can be recycled for each other.
 */
public interface JSAViewTypeIndexedAdapter extends ListAdapter {

	/**
	 * @return the id of each view type, indexed by the values getItemViewType returns
	 */
	public List<Integer> getItemViewTypeIds();
}
