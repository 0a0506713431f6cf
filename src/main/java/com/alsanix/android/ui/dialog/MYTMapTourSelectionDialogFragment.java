/*
 * Lists the items of a tapped map cluster and reports the chosen one to a listener set by the
 * caller, then dismisses itself. newInstance packs the items and the tours flag into the
 * arguments, onCreate unpacks them, and onActivityCreated binds the list and its click handler.
 * The header text and colours are applied in onStart, once the views are bound. The listener is
 * not part of the arguments, so setFragmentListener must be called before the dialog attaches;
 * otherwise the dialog reports an error and closes without showing the list.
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
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.home.MYTMapTourSelectionDialogAdapter;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;

/**
 * Dialog listing the pins of a tapped map cluster: tours on the home map, or the stops of the
 * current tour on the tour stop map.
 */
public class MYTMapTourSelectionDialogFragment extends MYTBaseDialog {
    public static final String TAG = "MYTMapTourSelectionDialogFragment";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ITEMS_EXTRA = "ITEMS_EXTRA";
    private static final String IS_TOURS_EXTRA = "IS_TOURS_EXTRA";

    private FragmentListener mFragmentListener;
    private View mParentContainer;
    private TextView mHeaderTextView;
    private View mHeaderDivider;
    private ListView mListView;
    /**
     * Row order of the adapter; click positions index straight into this list.
     */
    private ArrayList<MYTMapUtil.MyItem> mItems;
    private boolean mIsTours;
    private boolean mViewsInitialised;

    /**
     * Callback for the selected row; tour rows call tourSelected, stop rows stopSelected. Set
     * through {@link #setFragmentListener(FragmentListener)}.
     */
    public interface FragmentListener {
        void tourSelected(MYTTour tour);

        /**
         * @param stopPosition the position of the stop in the tour
         */
        void stopSelected(int stopPosition);
    }

    /**
     * @param items   the cluster's items
     * @param isTours true for tour pins (app colours), false for tour stop pins (tour colours)
     */
    public static MYTMapTourSelectionDialogFragment newInstance(ArrayList<MYTMapUtil.MyItem> items, boolean isTours) {
        Bundle args = new Bundle();

        MYTMapTourSelectionDialogFragment fragment = new MYTMapTourSelectionDialogFragment();
        args.putParcelableArrayList(ITEMS_EXTRA, items);
        args.putBoolean(IS_TOURS_EXTRA, isTours);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        mItems = getArguments().getParcelableArrayList(ITEMS_EXTRA);
        // Defaults to true, so arguments without the flag are treated as a tour list.
        mIsTours = getArguments().getBoolean(IS_TOURS_EXTRA, true);
        mResizeDialog = false;
        // Retaining the instance keeps mFragmentListener, which the arguments cannot carry, when
        // the activity is re-created.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A click has nowhere to report to without a listener, so the error is reported and the
        // dialog closes. mViewsInitialised then stays false and updateView does nothing.
        if (mFragmentListener == null) {
            MYTRaygunUtil.sendException(new IllegalStateException("MYTMapTourSelectionDialogFragment - mFragmentListener cannot be null"));
            dismiss();
            return;
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {
                MYTMapUtil.MyItem item = mItems.get(position);
                // What a row reports depends on the kind of item in that row, not on mIsTours: a
                // tour item reports its tour, and any other item reports its stop position.
                if (item.isTourItem()) {
                    mFragmentListener.tourSelected(item.mTour);
                } else {
                    mFragmentListener.stopSelected(item.mStopPosition);
                }
                // Closes the dialog after the callback, so one pick ends the dialog.
                dismiss();
            }
        });

        // mIsTours is passed to the adapter so it can style the rows for tours or for stops.
        mListView.setAdapter(new MYTMapTourSelectionDialogAdapter(getActivity(), mItems, mIsTours));
        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateView();
    }

    private void updateView() {
        // Skipped until onActivityCreated has bound the views, and skipped entirely when
        // onActivityCreated returned early and dismissed the dialog.
        if (isAdded() && mViewsInitialised) {
            mHeaderTextView.setText(getString(mIsTours ? R.string.select_a_tour : R.string.select_a_stop));

            // Tour lists use the app palette and stop lists use the tour palette. With no palette
            // loaded, the header keeps its text and the layout's default colours.
            MYTColorPalette colorPalette = mIsTours ? MYTApplication.getApplicationModel().getColorPalette()
                    : MYTApplication.getApplicationModel().getTourColorPalette(false);
            if (colorPalette == null) {
                return;
            }
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
            mHeaderTextView.setTextColor(colorPalette.getTextColor());
            mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
            mListView.setDivider(colorPalette.getDividerStyle());
            // The divider height is set after the divider drawable and is measured in pixels.
            mListView.setDividerHeight(1);
        }
    }

    public void setFragmentListener(final FragmentListener listener) {
        mFragmentListener = listener;
    }
}
