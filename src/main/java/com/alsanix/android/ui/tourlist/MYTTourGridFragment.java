package com.alsanix.android.ui.tourlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTAdTrackingUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Shows the tours of a parent tour (or the top-level tours) in a grid.
 */
public class MYTTourGridFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionMode.Callback, JSABroadcastReceiver {

    /** Used for logging. */
    public static final String TAG = "MYTTourGridFragment";

    /** The argument keys. */
    private static final String TOURID_EXTRA = "tourid_extra";
    private static final String TOUR_EXTRA = "tour_extra";

    /** If true, the grid uses the expanded column count; if false, the shrunk column count. */
    private boolean mExpandGrid = true;
    /** The parent tour whose tours are shown. */
    private MYTTour mParentTour = null;
    /** Here all of our MYTTour data is stored. */
    private final List<MYTTour> mTours = new ArrayList<>();
    /** The broadcast handler for the grid view. */
    private JSABroadcastHandler mBroadcastHandler;

    /** The listener: the parent fragment or the activity. */
    private FragmentListener mFragmentListener;

    /** The View with the GridView to display the tours. */
    private GridView mGridView;
    /** The mGridView's MYTTourGridAdapter. */
    private MYTTourGridAdapter mAdapter;
    /** The active ActionMode. */
    private ActionMode mActionMode;

    /* Reference to views from the layout. */
    private View mHeaderView;
    /** Optional: mHeaderView's background View. Recolored upon recolorViews(). */
    private View mHeaderBackground;
    /** Optional: mHeaderView's TextView. Recolored upon recolorViews(). */
    private TextView mHeaderTextView;
    /** Optional: mHeaderView's divider View. Recolored upon recolorViews(). */
    private View mHeaderDivider;
    /** Optional: mHeaderView's map button. Recolored upon recolorViews(). */
    private ImageView mHeaderMapImageView;

    /** Root parent container View. Recolored upon recolorViews(). */
    private View mParentContainer;

    /** Used by updateView. prevents calling views that aren't initialized. */
    private boolean mViewsInitialised;

    /**
     * Creates a new grid fragment for the given parent tour ID.
     * @param pTourId the parent tour ID.
     * @return a new grid fragment.
     */
    public static MYTTourGridFragment newInstance(int pTourId) {
        if (MYTApplication.isDebugging())
            JSALogUtil.currentMethod();

        Bundle args = new Bundle();
        MYTTourGridFragment gridFrag = new MYTTourGridFragment();

        args.putInt(TOURID_EXTRA, pTourId);

        gridFrag.setArguments(args);
        return gridFrag;

    }

    /**
     * Creates a new grid fragment. Specify the parent tour here (if null, the listener's tour is used).
     * @param pTour the parent tour.
     * @return a new grid fragment.
     */
    public static MYTTourGridFragment newInstance(MYTTour pTour) {
        if (MYTApplication.isDebugging())
            JSALogUtil.currentMethod();

        Bundle args = new Bundle();
        MYTTourGridFragment gridFrag = new MYTTourGridFragment();

        args.putParcelable(TOUR_EXTRA, pTour);

        gridFrag.setArguments(args);
        return gridFrag;

    }

    /**
     * This inflates layout tourgrid_fragment and gets references to its views, including the header views if the header is there.
     * @param pInflater the Inflater to be used to inflate Views.
     * @param pContainer View that's going to serve as the parent for the inflated returned View (optional to not pass it).
     * @param pSavedInstanceState Bundle to use for recreation if it has been saved.
     * @return the inflated layout, tourgrid_fragment.
     */
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View grid = pInflater.inflate(R.layout.tourgrid_fragment,pContainer,false);

        mParentContainer = grid.findViewById(R.id.parent_container);
        mGridView = (GridView) grid.findViewById(R.id.grid);

        // Some layouts have no header, so every header field can stay null. Each later use checks
        // mHeaderView or mHeaderMapImageView first.
        mHeaderView = grid.findViewById(R.id.header);    //the header is optional in the layout
        if (mHeaderView != null) {
            mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.header_textview);
            mHeaderDivider = mHeaderView.findViewById(R.id.header_divider);
            mHeaderBackground = mHeaderView.findViewById(R.id.header_background);
            mHeaderMapImageView = (ImageView) mHeaderView.findViewById(R.id.header_map_imageview);
        }

        return grid;
    }

    /**
     * Initializes this fragment.
     * Creates the mAdapter and mBroadcastHandler fields.
     * @param pSavedInstanceState Bundle to use for recreation if it has been saved.
     */
    @Override
    public void onActivityCreated(Bundle pSavedInstanceState) {
        super.onActivityCreated(pSavedInstanceState);
        // use the parent fragment as listener if it implements it, else the activity
        if (getParentFragment() instanceof FragmentListener)
            mFragmentListener = (FragmentListener) getParentFragment();
        else if (getActivity() instanceof FragmentListener)
            mFragmentListener = (FragmentListener) getActivity();

        //take the parent tour from the listener if it wasn't passed as an argument
        if (getArguments() == null || getArguments().getParcelable(TOUR_EXTRA) == null)
            mParentTour = mFragmentListener.getTour();
        else   //otherwise take it from the arguments
            mParentTour = getArguments().getParcelable(TOUR_EXTRA);

        mAdapter = new MYTTourGridAdapter(MYTApplication.getContext(), mTours, 180);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);

        if (mHeaderMapImageView != null) {    //set up map button onClickListener
            mHeaderMapImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mFragmentListener is only set in onActivityCreated, and the button cannot be
                    // tapped before that.
                    mFragmentListener.showMap();
                }
            });

            enableMapButton();
        }

        // On tablets this applies the initial mExpandGrid value (true), so the column count and
        // map button match the expanded state from the start.
        if (MYTUtil.isTablet())
            expandGridFragment(mExpandGrid);

        mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
        mBroadcastHandler.addAction("event_downloaded_tour");
        mBroadcastHandler.addAction("event_downloading_tour");
        mBroadcastHandler.addAction("event_deleted_tour");

        recolorViews();
        // This is set last, so updateView only works with the adapter and views that were set up
        // above. onStart then fills the grid.
        mViewsInitialised = true;
    }

    /**
     * Makes this fragment start.
     * Registers the application model listener, stops the bridge logging, and updates the views.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The handler resumes live handling before the bridge logging is stopped, so a broadcast
        // arriving in between is caught by one of the two.
        mBroadcastHandler.startHandling();
        MYTApplication.getApplicationModel().registerListener(this);

        // Broadcasts that arrived while this fragment was stopped were recorded by the bridge
        // logging started in onStop. The actions collected there are returned here and replayed,
        // so downloads or deletions that happened in the background still refresh the grid.
        Set<String> notifyActions = MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
        if (!notifyActions.isEmpty())    //we just stopped handling the bridge logging
            notifyAdapterDataSetChanged(notifyActions);

        updateView();
    }

    /**
     * Stops this fragment. Unregisters this fragment's application model listener, and starts logging the bridge.
     */
    @Override
    public void onStop() {
        super.onStop();
        mBroadcastHandler.stopHandling();
        MYTApplication.getApplicationModel().unregisterListener(this);
        // While stopped, the live handler is off, so the bridge logging takes over and records
        // incoming actions until onStart collects them.
        MYTApplication.getApplication().startBridgeLogging(mBroadcastHandler);
    }

    /**
     * Destroys this fragment's view. Stops the bridge logging.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This makes sure no bridge logging is left running for this handler once the view is
        // gone. The returned actions are ignored because there is no grid left to refresh.
        MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
    }

    /**
     * Sends data about the current screen to Google Analytics.
     */
    private void sendGAScreen() {
        MYTGoogleAnalyticsUtil.sendScreen(getActivity(), String.format("/app/%s/tour_list [| (tour_list)]", getString(R.string.app_id)));
    }

    /**
     * Updates the view for this fragment.
     * Determines the current tour data using the application model.
     */
    private void updateView() {
        if (MYTApplication.isDebugging())
            JSALogUtil.currentMethod();

        // Events and broadcasts can arrive before onActivityCreated has built the adapter, or
        // after the fragment is detached. In those cases nothing is touched.
        if (!isAdded() || !mViewsInitialised)
            return;

        // The list is emptied before the model is asked for the tours. When the model returns
        // null, the grid is told that it is empty.
        mTours.clear();
        List<MYTTour> newTours = MYTApplication.getApplicationModel().getTours(mParentTour);
        if (newTours == null) {
            mAdapter.notifyDataSetChanged();
            return;
        }

        mTours.addAll(newTours);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sets whether the map button is visible, depending on the mHideLocation in the AppData and/or the buildAttributes.hide_map.
     */
    private void enableMapButton() {
        MYTAppData appData = MYTApplication.getApplicationModel().getAppData();
        if (appData == null)
            return;

        if (mHeaderMapImageView != null) {
            Boolean markersOn = null;

            MYTAdTrackingUtil.BuildAttributes buildAttr = MYTAdTrackingUtil.getBuildAttributes();
            // BuildAttributes take priority. If they exist, hide_map alone decides, and
            // appData.mHideLocation is not consulted. For example, hide_map false with
            // mHideLocation true still shows the button.
            if (buildAttr != null)    //prioritising BuildAttributes values
                markersOn = !buildAttr.hide_map;

            if (markersOn == null && appData.mHideLocation != null)
                markersOn = !appData.mHideLocation;

            // With neither source giving a value, the button stays visible.
            if (markersOn == null)
                markersOn = true;    //if it has not been resolved, the map button is shown

            mHeaderMapImageView.setVisibility(markersOn ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Recolors the views of this fragment.
     * Uses MYTColorPalette to set the background color, the header text and divider color, the map icon color and its foreground selector.
     */
    private void recolorViews() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        if (colorPalette == null)
            return;

        // The container is recolored only if the layout has it.
        if (mParentContainer != null)
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());

        // When the header exists, its text view, background, divider and map image are all
        // dereferenced without null checks. A header layout must therefore contain all four.
        if (mHeaderView != null) {
            mHeaderTextView.setTextColor(colorPalette.getSecondaryColor());
            mHeaderBackground.setBackgroundColor(colorPalette.getBackgroundColor());
            mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
            mHeaderMapImageView.setColorFilter(colorPalette.getSecondaryColor());
            mHeaderMapImageView.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
        }
    }

    /**
     * Called when the grid changes size. Only has an effect on tablets.
     * @param pExpandGrid if false, will use tourgrid_numcolumns_shrunk. if true, will use tourgrid_numcolumns_expanded.
     */
    public void expandGridFragment(boolean pExpandGrid) {
        if (MYTApplication.isDebugging())
            JSALogUtil.currentMethod(pExpandGrid);

        if (!MYTUtil.isTablet())
            return;

        mExpandGrid = pExpandGrid;

        if (mHeaderMapImageView != null) {
            // A shrunk grid always hides the map button. Expanding again re-runs the same rules as
            // enableMapButton instead of simply showing the button.
            if (!pExpandGrid)    //hide the map button while the grid is shrunk
                mHeaderMapImageView.setVisibility(View.GONE);
            else
                enableMapButton();
        }

        if (mGridView != null) {
            // The column count comes from integer resources, so it can differ per resource
            // configuration.
            int numColumns = pExpandGrid ? getResources().getInteger(R.integer.tourgrid_numcolumns_expanded) : getResources().getInteger(R.integer.tourgrid_numcolumns_shrunk);
            mGridView.setNumColumns(numColumns);
        }
    }

    /**
     * When an event occurs, this reacts accordingly.<br>
     * <b>event_app_colors_loaded</b>: recolors the views.<br>
     * <b>event_tours_loaded</b>: updates the view.<br>
     * <b>event_app_data_loaded</b>: sets whether the map button is visible.<br>
     * <b>EVENT_WIFI_CONNECTED</b>: if there are tours, notifies the adapter.
     * @param pPCE the JSA property change event for this pushed event.
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent pPCE) {
        // Property names not listed here are ignored.
        switch (pPCE.getPropertyName()) {
            case "event_app_colors_loaded":
                recolorViews();
                break;
            case "event_tours_loaded":
                updateView();
                break;
            case "event_app_data_loaded":
                enableMapButton();
                break;
            case "EVENT_WIFI_CONNECTED":
                // With no tours there is nothing to redraw, so the Wi-Fi event is dropped.
                if (JSAArrayUtil.isEmpty(mTours))
                    return;

                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * A Broadcast for handling events with different actions: tour downloaded, downloading and deleted.
     * @param pAction the action that's being broadcast.
     * @param pIntent no need to check intent in current usage.
     */
    @Override
    public void onReceiveBroadcast(String pAction, Intent pIntent) {
        // A single live action is wrapped in a set, so it goes through the same path as the
        // actions replayed from bridge logging.
        Set<String> actions = new HashSet<>(Arrays.asList(pAction));
        notifyAdapterDataSetChanged(actions);
    }

    /**
     * Updates the view depending on the various actions present.
     * event_downloaded_tour, event_deleted_tour, event_downloading_tour: updates the list.<br>
     * Others: ignored.
     * @param pActions a Set containing actions to narrow down updating downloaded tours.
     */
    private void notifyAdapterDataSetChanged(Set<String> pActions) {
        if (MYTApplication.isDebugging())
            JSALogUtil.currentMethod();

        // Each matching action calls updateView on its own. A set holding both a downloaded and a
        // deleting action reloads the list twice.
        for (String action : pActions) {
            switch (action) {
                case "event_deleted_tour":
                case "event_downloaded_tour":    //if the state of the tour has been changed
                case "event_downloading_tour":   //if a download has started/stopped
                    updateView();
                    break;
            }
        }
    }

    //region - IMPLEMENTING ANDROID LIBRARY

    /**
     * Handles what would happen when clicking a tour element depending on the current state/mode the grid is in.
     * On action mode:
     * If the tour wasn't downloaded yet, display a toast and unselect it;
     * if it was a tour group, display a toast about not being able to delete groups and unselect it.
     * Then the subtitle is updated with the number of checked items.
     * On normal behaviour (not action mode):
     *      the listener's viewTourFromGrid() is called with the clicked tour.
     * @param pAdapterView the AdapterView object where the click happened.
     * @param pView the view within the AdapterView that was clicked.
     * @param pPosition the position of the item within the grid.
     * @param pID the row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pID) {
        MYTTour tour = (MYTTour) pAdapterView.getItemAtPosition(pPosition);
        if (mActionMode != null) {    //change selection item handler if it's in action mode
            int numCheckedItems;
            // Groups are checked before the downloaded state. A group always gets the group toast,
            // even if it is not downloaded. In both cases the item is unchecked again, so only
            // downloaded, non-group tours stay selected.
            if (tour.isGroup()) {
                Toast.makeText(getActivity(), getString(R.string.toast_cannot_delete_group), Toast.LENGTH_SHORT).show();
                mGridView.setItemChecked(pPosition, false);
            }
            else if (!tour.isDownloaded()) {
                Toast.makeText(getActivity(), getString(R.string.toast_tour_not_downloaded), Toast.LENGTH_SHORT).show();
                mGridView.setItemChecked(pPosition, false);
            }

            // The count is read after any uncheck above, so the subtitle shows only the items that
            // stay selected.
            numCheckedItems = mGridView.getCheckedItemCount();
            mActionMode.setSubtitle(String.format(getString(R.string.tourlist_cab_subtitle), numCheckedItems));
            return;
        }

        // Outside action mode, the tour is handed to the listener, which decides how to show it.
        mFragmentListener.viewTourFromGrid(tour);
    }
//endregion

    //region - IMPLEMENTING CALLBACKS ActionMode and AdapterView.OnItemLongClickListener for handling selection in GridView
    /**
     * When the user tries to long click an item in the given AdapterView, return value handles whether the consumer accepts the long click.
     * If the action mode is already set, this returns false and no long clicking will occur.
     * If the current device is not a tablet, and if it's not in rental mode, then long clicking will start the tour list's action mode.
     * @param pAdapterView the AdapterView where the click happened.
     * @param pView the view within the AdapterView that was clicked (this will be a view provided by the adapter).
     * @param pPosition the position of the view in the adapter.
     * @param pID the row id of the item that was clicked.
     * @return true if the callback consumed the long click, false otherwise.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pID) {
        // A long click while selecting does not start a second action mode.
        if (mActionMode != null)
            return false;

        if (MYTUtil.isTablet())
            return false;

        MYTAdTrackingUtil.BuildAttributes attr = MYTAdTrackingUtil.getBuildAttributes();
        boolean isRental = (attr != null && attr.rental_mode);

        // In rental mode no action mode starts, so the delete item is never reachable.
        if (isRental)    //prevent delete button from enabling on rental mode using long click
            return false;

        // Starting the support action mode calls onCreateActionMode, which switches the grid to
        // multiple choice. From then on, taps go to the selection branch of onItemClick instead of
        // opening a tour.
        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);

        return false;
    }

    /**
     * When the delete item is clicked, delete the checked tours (using MYTDatabaseUtil.DeleteToursIntentService) or display a toast indicating no tours were selected.
     * @param pActionMode the current action mode.
     * @param pMenuItem the item clicked.
     * @return true if the argument menu item was handled, false otherwise.
     */
    @Override
    public boolean onActionItemClicked(ActionMode pActionMode, MenuItem pMenuItem) {
        switch (pMenuItem.getItemId()) {
            case R.id.menu_delete:
                int numCheckedItems = mGridView.getCheckedItemCount();
                // With nothing checked, the mode stays open and only a toast is shown.
                if (numCheckedItems == 0)    //no items selected
                    Toast.makeText(getActivity(), getString(R.string.toast_no_tours_selected), Toast.LENGTH_SHORT).show();
                else {
                    ArrayList<MYTTour> toursToDelete = new ArrayList<>(numCheckedItems);
                    SparseBooleanArray checkedPositions = mGridView.getCheckedItemPositions();
                    // Checked positions are adapter positions, and the adapter is backed by
                    // mTours. Index i is therefore the same tour in both. For example, checks at
                    // positions 0 and 2 select mTours.get(0) and mTours.get(2).
                    for (int i = 0; i < mTours.size(); i++)
                        if (checkedPositions.get(i))    //checked item!
                            toursToDelete.add(mTours.get(i));

                    MYTDatabaseUtil.DeleteToursIntentService.startService(getActivity(), toursToDelete);
                    // Finishing the mode runs onDestroyActionMode, which clears the checkmarks and
                    // leaves multiple-choice mode.
                    pActionMode.finish();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Inflates the action mode menu. This sets the choice mode of the grid to multi-choice, inflates the tourlist action mode menu, and sets the title and the subtitle with 0.
     * @param pActionMode the action mode that's been created.
     * @param pMenu containing the menu items for the action bar.
     * @return true if the action mode is created, false if it should not proceed.
     */
    @Override
    public boolean onCreateActionMode(ActionMode pActionMode, Menu pMenu) {
        // Multiple choice must be set before any item is checked. Otherwise setItemChecked in
        // onItemClick has no selection to record.
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

        pActionMode.getMenuInflater().inflate(R.menu.tourlist_context, pMenu);
        pActionMode.setTitle(R.string.tourlist_cab_title);
        // The subtitle starts at 0 because the item that was long-clicked is not checked here.
        pActionMode.setSubtitle(String.format(getString(R.string.tourlist_cab_subtitle), 0));
        return true;
    }

    /**
     * When the action mode has stopped, unset any items that were checked in the mGridView and post a Runnable to remove the choice mode.
     * @param pActionMode the action mode that's been destroyed.
     */
    @Override
    public void onDestroyActionMode(ActionMode pActionMode) {
        // Checkmarks are cleared while the grid is still in multiple-choice mode, before the
        // posted reset to CHOICE_MODE_NONE runs.
        for (int i = 0; i < mGridView.getCount(); i++)    //clear previous checkmarks from items
            mGridView.setItemChecked(i, false);

        // The choice mode change is posted to the grid's message queue, so it runs after the
        // current callback returns rather than during it.
        mGridView.post(new Runnable() {
            /**
             * Runnable to remove the choice mode.
             */
            @Override
            public void run() {
                mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
            }
        });

        // Clearing this lets onItemClick open tours again and lets a later long click start a new
        // action mode.
        mActionMode = null;
    }

    /**
     * Nothing is updated here; returns false.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode pActionMode, Menu pMenu) {
        // Returning false tells the action mode that the menu was not changed.
        return false;
    }
    //endregion

    /**
     * Interface that handles the listeners for this class.
     */
    public interface FragmentListener {
        /**
         * Gets the parent MYTTour.
         * @return the parent MYTTour.
         */
        MYTTour getTour();

        /**
         * Gets the parent MYTTour ID.
         * @return the parent MYTTour ID.
         */
        int getTourId();

        /**
         * Shows the map.
         */
        void showMap();

        /**
         * Views the tour from the clicked item in the grid view.
         * @param pTour the MYTTour that was clicked.
         */
        void viewTourFromGrid(MYTTour pTour);
    }
}
