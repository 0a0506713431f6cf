/*
 * Lists the items of a tapped map cluster, hands the one tapped to the listener and then
 * dismisses. newInstance puts the items in the arguments, and onCreate reads them back.
 * onCreateView finds the views, and onActivityCreated wires the click handler and the adapter and
 * sets mViewsInitialised. onStart then colours the views through updateView. setFragmentListener
 * must be called before onActivityCreated; without a listener the dialog reports an exception
 * through MYTRaygunUtil and dismisses itself.
 */
package com.alsanix.android.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.collectionmap.MYTCollectionMapFragment;
import com.alsanix.android.ui.collectionmap.MYTMapCollectionItemSelectionDialogAdapter;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;

/**
 * Dialog listing the collection items of a tapped map cluster, so that one can be opened.
 */
public class MYTMapCollectionItemSelectionDialogFragment extends MYTBaseDialog {
    public static final String TAG = "MYTMapCollectionItemSelectionDialogFragment";
    /**
     * Argument key of the parcelled item list.
     */
    private static final String ITEMS_EXTRA = "ITEMS_EXTRA";

    /**
     * Held only in memory, not in the arguments, so the listener is null whenever the fragment is
     * built anew rather than retained.
     */
    private FragmentListener mFragmentListener;
    private View mParentContainer;
    private TextView mHeaderTextView;
    private View mHeaderDivider;
    private ListView mListView;
    /**
     * Clicks index this list by position, so its order must match the adapter's rows, which are
     * built from the same list.
     */
    private ArrayList<MYTCollectionMapFragment.MyClusterItem> mItems;
    /**
     * Guards updateView until the views are found and the list is wired.
     */
    private boolean mViewsInitialised;

    /**
     * Callback for when an item is selected. Set through {@link #setFragmentListener(FragmentListener)}.
     */
    public interface FragmentListener {
        void collectionItemSelected(MYTCollectionMapFragment.MyClusterItem collectionItem);
    }

    /**
     * @param items the items of the cluster, in the order they are listed
     */
    public static MYTMapCollectionItemSelectionDialogFragment newInstance(ArrayList<MYTCollectionMapFragment.MyClusterItem> items) {
        // The items go into a Bundle, so they must be Parcelable. The arguments are restored
        // whenever the fragment is recreated.
        Bundle args = new Bundle();

        MYTMapCollectionItemSelectionDialogFragment fragment = new MYTMapCollectionItemSelectionDialogFragment();
        args.putParcelableArrayList(ITEMS_EXTRA, items);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold parent_container, title_textview, titleDivider and listview; the
        // lookups below return null for any that are absent.
        View rootView = inflater.inflate(R.layout.map_tour_selection_dialog, container, false);

        mParentContainer = rootView.findViewById(R.id.parent_container);
        mHeaderTextView = (TextView) rootView.findViewById(R.id.title_textview);
        mHeaderDivider = rootView.findViewById(R.id.titleDivider);
        mListView = (ListView) rootView.findViewById(R.id.listview);

        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onActivityCreated builds the adapter from the list.
        mItems = getArguments().getParcelableArrayList(ITEMS_EXTRA);
        mResizeDialog = false;
        // Retained so the listener set by the map survives rotation.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reports the missing listener rather than throwing, then closes the dialog, since a tap
        // would have nowhere to go.
        if (mFragmentListener == null) {
            MYTRaygunUtil.sendException(new IllegalStateException("MYTMapCollectionItemSelectionDialogFragment - mFragmentListener cannot be null"));
            dismiss();
            return;
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {
                // position indexes mItems directly; this holds because the adapter is given this
                // same list.
                mFragmentListener.collectionItemSelected(mItems.get(position));
                // Dismisses only after the callback has run.
                dismiss();
            }
        });

        mListView.setAdapter(new MYTMapCollectionItemSelectionDialogAdapter(getActivity(), mItems));
        // Set only once the handler and the adapter are in place.
        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onActivityCreated, so the views are ready here. The palette is applied
        // again each time the dialog starts.
        updateView();
    }

    private void updateView() {
        // isAdded prevents calling getString on a detached fragment, which would throw.
        if (isAdded() && mViewsInitialised) {
            mHeaderTextView.setText(getString(R.string.select_an_item));

            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            // Without a palette the title is still set, but the views keep the layout's colours.
            if (colorPalette == null) {
                return;
            }
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
            mHeaderTextView.setTextColor(colorPalette.getTextColor());
            mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
            mListView.setDivider(colorPalette.getDividerStyle());
            // setDivider resets the height to the drawable's intrinsic height, so the 1-pixel
            // height must be set after it.
            mListView.setDividerHeight(1);
        }
    }

    /**
     * Must be called before onActivityCreated, or the dialog reports the error and dismisses.
     * Retaining the instance keeps the listener across rotation but not when the process is
     * recreated.
     */
    public void setFragmentListener(final FragmentListener listener) {
        mFragmentListener = listener;
    }
}
