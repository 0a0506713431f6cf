/*
 * Shows the tours of the app model as a list or grid, either the top-level tours or the children
 * of one parent group tour. onCreateView and then onActivityCreated resolve the parent tour, build
 * the phone, tablet or group-description header, pick an adapter over the shared mTours list and
 * register for model events and download broadcasts. updateView refills mTours from the model and
 * notifies the adapter; it is reached from onStart, from model events and from tour broadcasts.
 * While the fragment is stopped, the application logs broadcasts through startBridgeLogging, and
 * onStart replays them. On phones, a long press inside a group opens a contextual action mode that
 * multi-selects downloaded tours and hands them to a delete service.
 */
package com.alsanix.android.ui.tourlist;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTAdTrackingUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTImageUtil;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;

/**
 * Implements every listener it needs itself, so model events, row clicks, action-mode callbacks,
 * broadcasts and the one-shot layout pass all arrive at this one instance.
 */
public class MYTTourListFragment extends ListFragment implements
  JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
  ActionMode.Callback, JSABroadcastReceiver, ViewTreeObserver.OnGlobalLayoutListener {

  public static final String TAG = "MYTTourListFragment";

  /**
   * Argument key for a parcelable parent tour; onActivityCreated reads only this key when choosing
   * the parent.
   */
  private static final String TOUR_EXTRA = "tour_extra";
  private static final String TOURID_EXTRA = "tourid_extra";
  private View mParentContainer;
  private ImageView mBannerImageView;
  private View mHeaderView;
  private View mHeaderDivider;
  private View mHeaderBackground;
  private TextView mHeaderTextView;
  private ImageView mHeaderMapImageView;
  private View mHeaderStub;
  private Button mHeaderDescriptionButton;
  private TextView mHeaderDescriptionTextView;
  private View mHeaderDescriptionDivider;
  private ActionMode mActionMode;
  private JSABroadcastHandler mBroadcastHandler;
  /**
   * Null means the top-level tours are shown; onActivityCreated derives mIsShowingGroup from it.
   */
  private MYTTour mParentTour = null;
  private JSACustomArrayAdapter mAdapter;
  /**
   * Backing list handed to whichever adapter chooseAdapter builds; updateView clears and refills
   * it before notifying that adapter.
   */
  private final List<MYTTour> mTours = new ArrayList<MYTTour>();

  // View header used for the description that appears above tours when viewing a group
  private View mHeaderViewGroup;

  // Whether we're currently showing a group or the top level tours
  private boolean mIsShowingGroup = false;

  /**
   * Set true at the end of onActivityCreated; until then updateView and recolorViews return early
   * and chooseAdapter adds no header.
   */
  private boolean mViewsInitialised;

  /**
   * The parent fragment wins over the activity; the field stays null if neither implements the
   * interface.
   */
  private FragmentListener mFragmentListener;
  private View mPhoneHeader;
  private View mHeaderViewTablet;


  /**
   * Stores only the id, so onActivityCreated finds no TOUR_EXTRA and takes the parent tour from
   * FragmentListener.getTour().
   */
  public static MYTTourListFragment newInstance(int tourId) {
    Bundle args = new Bundle();
    MYTTourListFragment fragment = new MYTTourListFragment();
    args.putInt(TOURID_EXTRA, tourId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The parcelled tour becomes mParentTour, so the fragment lists that group's children.
   */
  public static MYTTourListFragment newInstance(MYTTour tour) {
    Bundle args = new Bundle();
    MYTTourListFragment fragment = new MYTTourListFragment();
    args.putParcelable(TOUR_EXTRA, tour);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup parentViewGroup, Bundle inState) {
    /**
     * Inflate and reference layout views
     */
    View view = layoutInflater.inflate(R.layout.tourlist_fragment, parentViewGroup, false);
    // The layout may have no R.id.header view; the header subviews then stay null here and only
    // the phone top-level path in onActivityCreated fills them.
    mParentContainer = view.findViewById(R.id.parent_container);
    mBannerImageView = (ImageView) view.findViewById(R.id.banner_imageview);
    mHeaderView = view.findViewById(R.id.header);
    if (mHeaderView != null) {
      mHeaderTextView = (TextView) this.mHeaderView.findViewById(R.id.header_textview);
      mHeaderDivider = this.mHeaderView.findViewById(R.id.header_divider);
      mHeaderBackground = this.mHeaderView.findViewById(R.id.header_background);
      mHeaderMapImageView = (ImageView) this.mHeaderView.findViewById(R.id.header_map_imageview);
    }
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Find the listener in the parent fragment or the activity
    if (getParentFragment() instanceof FragmentListener) {
      mFragmentListener = (FragmentListener) getParentFragment();
    } else if (getActivity() instanceof FragmentListener) {
      mFragmentListener = (FragmentListener) getActivity();
    }

    /**
     * Init parent tour and adapter
     */
    if (getArguments() != null && getArguments().getParcelable(TOUR_EXTRA) != null) {
      this.mParentTour = getArguments().getParcelable(TOUR_EXTRA);
    } else {
      // Without a tour argument, this path needs mFragmentListener to have been found above.
      this.mParentTour = mFragmentListener.getTour();
    }
    mIsShowingGroup = this.mParentTour != null;

    /**
     * Phone header setup
     */
    if (!MYTUtil.isTablet()) {
      if (!mIsShowingGroup) {
        // Inflates a separate header that addPhoneListViewHeader later attaches as the first list
        // row; it replaces any header views found in onCreateView.
        mHeaderView = View.inflate(getActivity(), R.layout.tourlist_header, null);
        mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.header_textview);
        mHeaderDivider = mHeaderView.findViewById(R.id.header_divider);
        mHeaderBackground = mHeaderView.findViewById(R.id.header_background);
        this.mHeaderStub = this.mHeaderView.findViewById(R.id.header_stub);
        mHeaderMapImageView = (ImageView) mHeaderView.findViewById(R.id.header_map_imageview);
        /*
        size mHeaderStub to the header image aspect ratio at the full display width
      */
        Pair<Float, Float> constants = MYTConstants.IMAGE_HEADER_TABLET_PORTRAIT;
        // For example, a pair of (1600, 600) gives a ratio of 0.375, so a 1080-pixel-wide display
        // gets a 405-pixel-high stub.
        float aspectRatio = ((float) constants.second / (float) constants.first);
        int width = JSADimensionUtil.getDefaultDisplayWidth(getActivity());
        int height = (int) (width * aspectRatio);
        this.mHeaderStub.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        setupHeaderImageView();
      } else {
        // On a phone, a group shows no banner; its description header takes that place instead.
        if (this.mBannerImageView != null) {
          this.mBannerImageView.setVisibility(View.GONE);
        }
      }
    }

    /**
     * Tablet header setup
     */
    if (MYTUtil.isTablet()) {
      // On tablet, the header title is the parent tour's name, so this path expects a non-null
      // parent tour and a header text view from the layout.
      mHeaderTextView.setText(mParentTour.mName);
      if (this.mBannerImageView != null) {
        this.mBannerImageView.setVisibility(View.GONE);
      }
    }

    /**
     * Group description setup
     */
    if (mIsShowingGroup && !TextUtils.isEmpty(this.mParentTour.getDescription())) {
      mHeaderViewGroup = View.inflate(getActivity(), R.layout.tourlist_header_description, null);
      mHeaderDescriptionTextView = (TextView) mHeaderViewGroup.findViewById(R.id.tourlist_description_textview);
      mHeaderDescriptionDivider = mHeaderViewGroup.findViewById(R.id.tourlist_description_divider);
      mHeaderDescriptionButton = (Button) mHeaderViewGroup.findViewById(R.id.tourlist_description_button);

      // The description is HTML, so Html.fromHtml renders its markup and links instead of showing
      // raw tags.
      mHeaderDescriptionTextView.setText(Html.fromHtml(mParentTour.getDescription()));
      mHeaderDescriptionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showDescriptionButtonPressed();
        }
      });

      // Listen for layout completion
      getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Map button setup
     */
    if (mHeaderMapImageView != null) {
      mHeaderMapImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          mFragmentListener.showMap();
        }
      });
      // Visibility is decided by enableMapButton and is redone when app data loads.
      enableMapButton();
    }

    getListView().setOnItemClickListener(this);
    getListView().setOnItemLongClickListener(this);

    // Only these three tour actions trigger a refresh in notifyAdapterDataSetChanged.
    mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
    mBroadcastHandler.addAction("event_downloaded_tour");
    mBroadcastHandler.addAction("event_downloading_tour");
    mBroadcastHandler.addAction("event_deleted_tour");

    // The flag is set before chooseAdapter so that it attaches the header row, and recolorViews
    // runs last because the divider style depends on the adapter type.
    mViewsInitialised = true;
    this.chooseAdapter();
    this.recolorViews();
  }

  /**
   * Wraps mAdapter in a HeaderViewListAdapter with one unselectable header and no footers,
   * replacing the adapter chooseAdapter just set. The phone top-level list gets mHeaderView and
   * any group with a description gets mHeaderViewGroup. Otherwise the bare adapter stays in place.
   */
  private void addPhoneListViewHeader() {
    if (!MYTUtil.isTablet() && !mIsShowingGroup && mHeaderView != null) {
      ListView.FixedViewInfo fixedViewInfo = getListView().new FixedViewInfo();
      fixedViewInfo.view = mHeaderView;
      fixedViewInfo.isSelectable = false;
      ArrayList list = new ArrayList<>(1);
      list.add(fixedViewInfo);
      ArrayList arrayList = new ArrayList<>(0);
      HeaderViewListAdapter adapter = new HeaderViewListAdapter(list, arrayList, mAdapter) {
        @Override
        public boolean areAllItemsEnabled() {
          // Reports every row as enabled, whatever the header's isSelectable flag says.
          return true;
        }
      };
      getListView().setAdapter(adapter);
    } else if (mIsShowingGroup && mHeaderViewGroup != null) {
      ListView.FixedViewInfo fixedViewInfo = getListView().new FixedViewInfo();
      fixedViewInfo.view = mHeaderViewGroup;
      fixedViewInfo.isSelectable = false;
      ArrayList list = new ArrayList<>(1);
      list.add(fixedViewInfo);
      ArrayList arrayList = new ArrayList<>(0);
      HeaderViewListAdapter adapter = new HeaderViewListAdapter(list, arrayList, mAdapter) {
        @Override
        public boolean areAllItemsEnabled() {
          return true;
        }
      };
      getListView().setAdapter(adapter);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Listening resumes before the log is read, so a broadcast arriving now is handled live rather
    // than lost between the two modes.
    mBroadcastHandler.startHandling();
    MYTApplication.getApplicationModel().registerListener(this);

    // Returns the actions logged since onStop; replaying them lets the list catch up on downloads
    // or deletions that finished while stopped.
    Set<String> eventLog = MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
    if (eventLog.size() != 0) {
      this.notifyAdapterDataSetChanged(eventLog);
    }

    this.updateView();
  }

  @Override
  public void onStop() {
    super.onStop();
    mBroadcastHandler.stopHandling();
    MYTApplication.getApplicationModel().unregisterListener(this);
    // Broadcasts arriving while stopped are recorded by the application and handed back in
    // onStart.
    MYTApplication.getApplication().startBridgeLogging(mBroadcastHandler);
  }

  @Override
  public void onPause() {
    // Finish contextual action mode when navigating away from fragment
    if (mActionMode != null) {
      // Finishing runs onDestroyActionMode, which unchecks rows and clears mActionMode.
      mActionMode.finish();
    }
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The returned log is discarded because the view it would refresh is gone.
    MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
  }

  /*
  Google Analytics
   */
  private void sendGAScreen() {
    // Reports a screen path built from the app id string.
    MYTGoogleAnalyticsUtil.sendScreen(getActivity(), String.format(
            "/app/%s/tour_list [| (tour_list)]",
            getString(R.string.app_id)));
  }

  /**
   * Update displayed views
   */
  private void updateView() {
    if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

    // Check if fragment is attached
    if (!isAdded() || !this.mViewsInitialised) {
      return;
    }

    mTours.clear();
    List<MYTTour> tours = MYTApplication.getApplicationModel().getTours(this.mParentTour);

    // Can't update if we don't have tour data
    if (tours == null) {
      // mTours was already cleared, so a null tour list leaves the adapter showing no rows.
      mAdapter.notifyDataSetChanged();
      return;
    }

    mTours.addAll(tours);

    // Update adapter
    mAdapter.notifyDataSetChanged();
  }

  private void setupHeaderImageView() {
    // Only the phone top-level list shows the banner image; tablet and group views hide it.
    if (!MYTUtil.isTablet()) {
      if (!mIsShowingGroup) {
        MYTImageUtil.displayHeaderImage(mBannerImageView);
      }
    }
  }

  private void enableMapButton() {
    MYTAppData appData = MYTApplication.getApplicationModel().getAppData();
    if (appData != null && mHeaderMapImageView != null) {
      boolean hideMap = false;
      // Build attributes, when present, override app data. If they are absent and mHideLocation is
      // null, the map stays visible.
      MYTAdTrackingUtil.BuildAttributes attrs = MYTAdTrackingUtil.getBuildAttributes();
      if (attrs != null) {
        hideMap = attrs.hide_map;
      } else {
        hideMap = appData.mHideLocation != null ? appData.mHideLocation : false;
      }
      mHeaderMapImageView.setVisibility(hideMap ? View.GONE : View.VISIBLE);
    }
  }

  private void recolorViews() {
    MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
    if (colorPalette == null || !this.mViewsInitialised) {
      return;
    }

    // The grid adapter gets the full-width divider, and any other adapter the standard one.
    if (!(mAdapter instanceof MYTTourGridAdapter)) {
      getListView().setDivider(colorPalette.getDividerStyle());
    } else {
      getListView().setDivider(colorPalette.getFullDividerStyle());
    }
    // Re-applied after setDivider, because ListView takes the divider height from the new
    // drawable.
    getListView().setDividerHeight(1);

    if (mParentContainer != null) {
      mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
    }

    // A non-null mHeaderView implies its subviews were found with it, in onCreateView or on the
    // phone top-level path.
    if (this.mHeaderView != null) {
      mHeaderTextView.setTextColor(colorPalette.getSecondaryColor());
      mHeaderBackground.setBackgroundColor(colorPalette.getBackgroundColor());
      mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
      mHeaderMapImageView.setColorFilter(colorPalette.getSecondaryColor());
      mHeaderMapImageView.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
    }

    if (MYTUtil.isTablet()) {
      // On tablet this overrides the secondary color set just above.
      mHeaderTextView.setTextColor(colorPalette.getTextColor());
      // Tours in tourlist aren't all-caps on tablet
      mHeaderTextView.setAllCaps(false);
    }

    if (mHeaderViewGroup != null) {
      mHeaderDescriptionTextView.setTextColor(colorPalette.getTextColor());
      mHeaderDescriptionTextView.setLinkTextColor(colorPalette.getLinkColor());
      mHeaderDescriptionButton.setTextColor(colorPalette.getTextColor());
      mHeaderDescriptionDivider.setBackgroundColor(colorPalette.getDividerColor());
      mHeaderDescriptionButton.setBackgroundDrawable(colorPalette.getButtonStyle());
    }

    // Looks up the platform contextual action bar by resource name; when no such view is found,
    // its recolor is skipped.
    int actionBarId = getResources().getIdentifier("action_context_bar", "id", "android");
    View actionBarContainer = getActivity().findViewById(actionBarId);
    if (actionBarContainer != null) {
      actionBarContainer.setBackgroundDrawable(new ColorDrawable(colorPalette.getTitleBarColor()));
    }
  }

  /**
   * Counts the top-level tours even when a group is shown. For example, 8 top-level tours give a
   * grid, 12 give a list, and any group gives a list; a null tour list also falls back to the list
   * adapter.
   */
  private void chooseAdapter() {
    List<MYTTour> tours = MYTApplication.getApplicationModel().getTours();
    if (tours == null) {
      mAdapter = new MYTTourListAdapter(MYTApplication.getContext(), mTours);
    } else if (tours.size() > 10 || mIsShowingGroup) {
      mAdapter = new MYTTourListAdapter(MYTApplication.getContext(), mTours);
    } else {
      mAdapter = new MYTTourGridAdapter(MYTApplication.getContext(), mTours, 0);
    }

    // Populate list view
    getListView().setAdapter(mAdapter);

    // Add phone list view header once the adapter is set
    if (mViewsInitialised) {
      // The header wrapper needs the new mAdapter, so it is rebuilt after each adapter change.
      this.addPhoneListViewHeader();
    }
  }

  /**
   * JSAOnEventListener
   */
  @Override
  public void onEvent(JSAPropertyChangeEvent changeEvent) {
    String propertyName = changeEvent.getPropertyName();
    switch (propertyName) {
      case "event_tours_loaded":
        // A new tour count can switch between list and grid, so the adapter is rebuilt before
        // updateView refills it.
        chooseAdapter();
        updateView();
        break;
      case "event_app_data_loaded":
        setupHeaderImageView();
        enableMapButton();
        break;
      case "event_app_colors_loaded":
        recolorViews();
        break;
      case "EVENT_WIFI_CONNECTED":
        setupHeaderImageView();
        // Rows are redrawn only when some exist, so images can reload over the new connection.
        if (!JSAArrayUtil.isEmpty(mTours) && mAdapter != null) {
          mAdapter.notifyDataSetChanged();
        }
        break;
    }
  }

  @Override
  public void onReceiveBroadcast(String action, Intent intent) {
    if (MYTApplication.isDebugging()) JSALogUtil.e("sam - onReceiveBroadcast");
    // A single action is wrapped in a set so that live broadcasts share the replay path used in
    // onStart.
    Set<String> eventLog = new HashSet<>(Arrays.asList(action));

    if (mActionMode != null) {
      // Ends any selection before the rows are refreshed, since onDestroyActionMode clears the
      // checked positions.
      mActionMode.finish();
    }

    this.notifyAdapterDataSetChanged(eventLog);
  }

  /**
   * Calls updateView once for each matching action, so a replayed log holding two tour actions
   * refreshes twice; other actions are ignored.
   */
  private void notifyAdapterDataSetChanged(Set<String> eventLog) {
    if (MYTApplication.isDebugging()) JSALogUtil.e("sam - notifyAdapterDataSetChanged");
    Iterator<String> iterator = eventLog.iterator();
    if (MYTApplication.isDebugging()) JSALogUtil.e("sam Number of logged events: "+eventLog.size());
    while (iterator.hasNext()) {
      String action = iterator.next();
      JSALogUtil.e("TourListFragment - onReceiveBroadcast - "+action);

      if (
      action.equals("event_downloaded_tour") || action.equals("event_deleted_tour") ||
      action.equals("event_downloading_tour")
      ) {
        updateView();
      }
    }
  }

  /**
   * ListView onclick
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    // Reading through the adapter view accounts for a header row wrapping mAdapter.
    MYTTour tour = (MYTTour) adapterView.getItemAtPosition(i);

    // Report and ignore touches that don't map to a tour
    if (tour == null) {
      // Collects a snapshot of fragment state and reports it with a synthetic exception, then
      // ignores the click.
      List<String> extraData = new ArrayList<>();
      extraData.add("mTours.size: "+mTours.size());
      extraData.add("position: "+i);
      extraData.add("mViewsInitialised: "+mViewsInitialised);
      extraData.add("mAdapter: "+mAdapter);
      extraData.add("MYTUtil.isTablet: "+MYTUtil.isTablet());
      extraData.add("mParentTour: "+mParentTour);
      extraData.add("mIsShowingGroup: "+mIsShowingGroup);
      extraData.add("mHeaderView: "+mHeaderView);
      extraData.add("getActivity: "+this.getActivity());
      extraData.add("getParentFragment: "+this.getParentFragment());
      extraData.add("mFragmentListener: "+this.mFragmentListener);
      extraData.add("parent: "+adapterView);
      extraData.add("getListView: "+this.getListView());
      MYTRaygunUtil.sendException(new NullPointerException("NPE clicking tour"), extraData);
      return;
    }

    // While selecting, a click only toggles the row's check and never navigates; groups and tours
    // that aren't downloaded are unchecked again at once.
    if (mActionMode != null) {

      // Disallow selection of groups or non-downloaded tours
      if (tour.isGroup()) {
        // Cannot delete groups
        Toast.makeText(
                getActivity(), getString(R.string.toast_cannot_delete_group), Toast.LENGTH_SHORT
        ).show();
        getListView().setItemChecked(i, false);
      } else if (!tour.isDownloaded()) {
        // Cannot delete tours that aren't downloaded
        Toast.makeText(
                getActivity(), getString(R.string.toast_tour_not_downloaded), Toast.LENGTH_SHORT
        ).show();
        getListView().setItemChecked(i, false);
      }

      // Update the selected count while in contextual action mode
      int checkedItemCount = getListView().getCheckedItemCount();
      // The subtitle format takes the count, so checking rows 2 and 3 shows a count of 2.
      mActionMode.setSubtitle(
        String.format(getString(R.string.tourlist_cab_subtitle), checkedItemCount)
      );
      return;
    }

    // Navigate to next stage
    mFragmentListener.viewTour(tour);

  }

  /**
   * Every branch returns false, including the one that starts the action mode.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long l) {
    // Don't allow starting a new contextual mode if one is active
    if (mActionMode != null) {
      return false;
    }

    // Don't start contextual action mode when showing tablet app
    if (MYTUtil.isTablet()) {
      return false;
    }

    // Only start contextual action mode when showing a group
    if (!mIsShowingGroup) {
      return false;
    }

    // Don't start contextual action mode in rental builds
    boolean isRentalBuild = false;
    MYTAdTrackingUtil.BuildAttributes attrs = MYTAdTrackingUtil.getBuildAttributes();
    if (attrs != null) {
      isRentalBuild = attrs.rental_mode;
    }
    if (isRentalBuild) {
      return false;
    }

    // Requires the host activity to be an AppCompatActivity; this fragment becomes the mode's
    // callback.
    mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
    return false;
  }

  /**
   * ActionMode.Callback Interface
   */
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Set choice mode to multiple until action mode is closed
    getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    mode.getMenuInflater().inflate(R.menu.tourlist_context, menu);

    // Style menu item
    MenuItem deleteItem = menu.findItem(R.id.menu_delete);
    if (deleteItem != null) {
      deleteItem.setIcon(MYTApplication.getApplicationModel().getColorPalette().getDeleteMenuIcon());
    }

    mode.setTitle(R.string.tourlist_cab_title);
    // The count starts at 0 because no row is checked yet.
    mode.setSubtitle(String.format(getString(R.string.tourlist_cab_subtitle), 0));
    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // The menu never changes after creation, so nothing needs refreshing.
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

    switch (item.getItemId()) {
      case R.id.menu_delete:
        int checkedItemCount = getListView().getCheckedItemCount();
        // With nothing checked, a toast is shown and the mode stays open.
        if (checkedItemCount == 0) {
          Toast.makeText(
                  getActivity(), getString(R.string.toast_no_tours_selected), Toast.LENGTH_SHORT
          ).show();
        } else {
          List<MYTTour> deletedTours = new ArrayList<MYTTour>(checkedItemCount);
          SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
          // Checked positions include the header row when a HeaderViewListAdapter wraps mAdapter,
          // so each position's tour is read through the list view.
          for (int i = 0; i < getListView().getCount(); i++) {
            // For example, with a header at position 0, checked positions 2 and 3 yield the tours
            // in adapter rows 1 and 2.
            if (checkedItemPositions.get(i)) {
              deletedTours.add((MYTTour) getListView().getItemAtPosition(i));
            }
          }

          // Deletion happens in a background service; its completion broadcast refreshes the list
          // through onReceiveBroadcast.
          MYTDatabaseUtil.DeleteToursIntentService.startService(getActivity(), deletedTours);
          mode.finish();
        }
        return true;
    }

    return false;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // Clear checked items and reset the choice mode set in onCreateActionMode
    final ListView listView = getListView();
    for (int i = 0; i < listView.getCount(); i++) {
      listView.setItemChecked(i, false);
    }
    listView.post(new Runnable() {
      @Override
      public void run() {
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
      }
    });

    // Clearing the field lets a later long press start a new mode, and lets onPause and broadcasts
    // skip finishing.
    mActionMode = null;
  }

  /**
   * ViewTreeObserver interface callback
   */
  @Override
  public void onGlobalLayout() {
    // Hide description button if text fits within the max lines
    if (mHeaderDescriptionTextView.getLineCount()
      < getResources().getInteger(R.integer.tourgroup_description_maxlines)) {
      mHeaderDescriptionButton.setVisibility(View.GONE);
    }
    // Remove listener now we're done with it
    getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
  }

  /**
   * A line count of maxLines or maxLines + 1 is taken as collapsed and expands to unlimited lines;
   * any other count collapses back. For example, with maxLines 4, a count of 5 expands, and a
   * later count of 9 collapses to 4.
   */
  private void showDescriptionButtonPressed() {
    int lineCount = mHeaderDescriptionTextView.getLineCount();
    int maxLines = getResources().getInteger(R.integer.tourgroup_description_maxlines);
    JSALogUtil.currentMethod("lineCount: "+lineCount);
    JSALogUtil.currentMethod("maxLines: "+maxLines);
    if (lineCount == maxLines || lineCount == maxLines + 1) {
      mHeaderDescriptionTextView.setMaxLines(Integer.MAX_VALUE);
      mHeaderDescriptionButton.setText(getString(R.string.tourlist_show_less));
    } else {
      mHeaderDescriptionTextView.setMaxLines(maxLines);
      mHeaderDescriptionButton.setText(getString(R.string.tourlist_continue_reading));
    }
  }

  /**
   * Implemented by the parent fragment or the activity. getTour supplies the parent when no tour
   * argument was given, viewTour receives normal row clicks and showMap receives map-icon clicks.
   */
  public static interface FragmentListener {
    MYTTour getTour();

    int getTourId();

    void viewTour(MYTTour tour);

    void showMap();
  }

}
