/*
 * Hosts one home tab as a left and a right container of child fragments, choosing the left
 * fragment from the tab name the first time the activity is created. Detail views such as a
 * group's tour list, the map, the geofence list on phones and information pages on tablets go into
 * the right container, and some are put on the child back stack. onBackStackChanged shrinks the
 * left container to a fixed width while that stack has entries and widens it again when it
 * empties, so back presses routed through onBackPressed restore the full-width list. The instance
 * is retained, so on a recreated activity only the shrunken width is reapplied instead of choosing
 * fragments again. It also answers callbacks from its child fragments and recolours views when the
 * app palette loads.
 */
package com.alsanix.android.ui.home;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.alsanix.android.ui.MYTInformationActivity;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.collectionlist.MYTCollectionsGridFragment;
import com.alsanix.android.ui.event.MYTEventListFragment;
import com.alsanix.android.ui.geofences.MYTGeoFenceListFragment;
import com.alsanix.android.ui.information.MYTInformationListFragment;
import com.alsanix.android.ui.information.MYTInformationPageFragment;
import com.alsanix.android.ui.tourlist.MYTTourGridFragment;
import com.alsanix.android.ui.tourlist.MYTTourListFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

public class MYTHomeFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, FragmentManager.OnBackStackChangedListener,
    MYTMapFragment.FragmentListener, MYTInformationListFragment.FragmentListener, MYTTourGridFragment.FragmentListener,
    MYTTourListFragment.FragmentListener, MYTGeoFenceListFragment.FragmentListener, MYTInformationPageFragment.FragmentListener {

  /**
   * Argument key for the tab name; its value is compared with localized tab strings in
   * chooseFragment.
   */
  public static final String TAB_NAME = "tab_name";
  /**
   * Back stack names passed to addToBackStack; nothing here pops by name, since clearing uses a
   * null name.
   */
  private static final String FRAGMENT_BACKSTACK_INFORMATION = "fragment_backstack_information";
  private static final String FRAGMENT_BACKSTACK_TOURS = "fragment_backstack";
  private static final String FRAGMENT_BACKSTACK_MAP = "fragment_backstack_map";
  /**
   * Read from the arguments only on the first onActivityCreated and kept afterwards because the
   * instance is retained.
   */
  private String mTabName;
  /**
   * False only until the first onActivityCreated finishes; with a retained instance it tells a
   * first creation apart from a recreated activity.
   */
  private boolean mViewsInitialised;

  private FragmentListener mFragmentListener;

  /**
   * Kept across activity recreation so a shrunken left container can be reapplied to the new
   * views.
   */
  private boolean mLeftContainerIsExpanded = true;

  private FrameLayout mLeftContainer;
  private FrameLayout mRightContainer;
  private View mDivider;

  public static MYTHomeFragment newInstance(String pTabName) {
    if (MYTApplication.isDebugging()) JSALogUtil.currentMethod(pTabName);

    Bundle args = new Bundle();
    MYTHomeFragment fragment = new MYTHomeFragment();
    args.putString(TAB_NAME, pTabName);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // On a first creation mTabName is still null here, since it is read from the arguments only in
    // onActivityCreated.
    if (MYTApplication.isDebugging()) JSALogUtil.currentMethod(mTabName);
    View view = inflater.inflate(R.layout.home_fragment, container, false);

    mLeftContainer = (FrameLayout) view.findViewById(R.id.left_container);
    mRightContainer = (FrameLayout) view.findViewById(R.id.right_container);
    mDivider = view.findViewById(R.id.divider);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    if (MYTApplication.isDebugging()) JSALogUtil.currentMethod(mTabName + " left container expanded? " + mLeftContainerIsExpanded);

    super.onActivityCreated(savedInstanceState);
    // Retaining the instance keeps the fields above, and with them the tab name and expanded
    // state, when the activity is recreated.
    super.setRetainInstance(true);

    if (getActivity() instanceof FragmentListener) {
      mFragmentListener = (FragmentListener) getActivity();
    }

    getChildFragmentManager().addOnBackStackChangedListener(this);

    // The first pass picks the left fragment; on later passes the child fragments are restored by
    // the manager and only the left container width needs reapplying.
    if (!mViewsInitialised) {
      if (getArguments() != null && getArguments().get(TAB_NAME) != null) {
        mTabName = getArguments().getString(TAB_NAME);
      }
      // Needs the tab name argument, since chooseFragment calls equals on mTabName.
      chooseFragment();
    } else {
      if (!mLeftContainerIsExpanded) {
        shrinkLeftContainer();
      }
    }

    // Set after chooseFragment so that showInformationFragment received true for its first-time
    // flag.
    mViewsInitialised = true;
    recolorViews();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Listens for model events only between onStart and onStop, which is when palette changes can
    // be applied to visible views.
    MYTApplication.getApplicationModel().registerListener(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    MYTApplication.getApplicationModel().unregisterListener(this);
  }

  @Override
  public void onResume() {
    if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

    super.onResume();
  }

  @Override
  public void onBackStackChanged() {
    if (MYTApplication.isDebugging()) JSALogUtil.currentMethod(getChildFragmentManager().getBackStackEntryCount());
    // Any back stack entry means a detail is showing, so the left list narrows; an empty stack
    // gives it the full width again.
    if (getChildFragmentManager().getBackStackEntryCount() == 0) {
      expandLeftContainer();
    } else {
      shrinkLeftContainer();
    }
  }

  /**
   * Returns true when a child entry was popped, and false so the host activity handles back itself
   * when the stack is empty.
   */
  public boolean onBackPressed() {
    if (MYTApplication.isDebugging()) JSALogUtil.currentMethod(getChildFragmentManager().getBackStackEntryCount());

    if (getChildFragmentManager().getBackStackEntryCount() == 0) {
      return false;
    } else {
      getChildFragmentManager().popBackStack();
      return true;
    }
  }

  private void updateView() {
    if (!isAdded() || mViewsInitialised) return;
  }

  private void recolorViews() {
    if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

    // update the color palettes if we have them
    MYTColorPalette palette = MYTApplication.getApplicationModel().getColorPalette();
    // The palette may not be loaded yet; onEvent runs this again when the palette-loaded event
    // arrives.
    if (palette != null && mViewsInitialised) {
      if (mDivider != null) mDivider.setBackgroundColor(palette.getDividerColor());
      if (mRightContainer != null) mRightContainer.setBackgroundColor(palette.getBackgroundColor());
    }
  }

  private void chooseFragment() {
    if (MYTApplication.isDebugging()) JSALogUtil.currentMethod(mTabName);

    // Tab names are matched against localized strings; a name matching none of them leaves the
    // left container empty.
    if (mTabName.equals(getString(R.string.tours))) {
      showGridFragment();
    } else if (mTabName.equals(getString(R.string.collections))) {
      showCollectionsFragment();
    } else if (mTabName.equals(getString(R.string.events))) {
      showEventsFragment();
    } else if (mTabName.equals(getString(R.string.information))) {
      // Passes true only on the first pass, because mViewsInitialised is still false then.
      showInformationFragment(!mViewsInitialised);
    }
  }

  @Override
  public void onEvent(JSAPropertyChangeEvent pEvent) {
    // Only the palette-loaded property triggers work; other property changes are ignored.
    if (pEvent.getPropertyName().equals("event_app_colors_loaded")) {
      recolorViews();
    }
  }

  private void expandLeftContainer() {
    if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    FrameLayout container = mLeftContainer;
    RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) container.getLayoutParams());
    // getRules returns -1 (RelativeLayout.TRUE) for a set rule, so the new params align to the
    // parent's left when the old ones aligned right, and to the right otherwise.
    int position = params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != -1 ? RelativeLayout.ALIGN_PARENT_LEFT
        : RelativeLayout.ALIGN_PARENT_RIGHT;
    layoutParams.addRule(position);
    container.setLayoutParams(layoutParams);

    // The grid gets told of the new width so it can lay itself out for the full-width container.
    Fragment fragment = getChildFragmentManager().findFragmentById(R.id.left_container);
    if (fragment instanceof MYTTourGridFragment) {
      ((MYTTourGridFragment) fragment).expandGridFragment(true);
    }

    mLeftContainerIsExpanded = true;
  }

  private void shrinkLeftContainer() {
    if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();

    // The narrow width comes from the dimension resource, converted to whole pixels by the cast.
    int width = (int) getResources().getDimension(R.dimen.tourgrid_gridview_width);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
    FrameLayout container = mLeftContainer;
    RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) container.getLayoutParams());
    int position = params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != -1 ? RelativeLayout.ALIGN_PARENT_LEFT
        : RelativeLayout.ALIGN_PARENT_RIGHT;
    layoutParams.addRule(position);
    container.setLayoutParams(layoutParams);

    Fragment fragment = getChildFragmentManager().findFragmentById(R.id.left_container);
    // Only the tours tab's grid is told to narrow itself.
    if (mTabName.equals(getString(R.string.tours)) &&  fragment instanceof MYTTourGridFragment) {
      ((MYTTourGridFragment) fragment).expandGridFragment(false);
    }

    mLeftContainerIsExpanded = false;
  }

  private void showListFragment() {
    expandLeftContainer();
    String tag = MYTTourListFragment.TAG;
    Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
    if (fragment == null) {
      fragment = MYTTourListFragment.newInstance(null);
    }

    getChildFragmentManager().beginTransaction().replace(R.id.left_container, fragment, tag).commitAllowingStateLoss();
  }

  private void showGridFragment() {
    expandLeftContainer();
    String tag = MYTTourGridFragment.TAG;
    // Reuses the fragment already registered under this tag so a retained or restored instance is
    // not duplicated.
    Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
    if (fragment == null) {
      fragment = MYTTourGridFragment.newInstance(null);
    }

    // commitAllowingStateLoss does not throw after state has been saved, but such a change can be
    // lost if the activity is recreated.
    getChildFragmentManager().beginTransaction().replace(R.id.left_container, fragment, tag).commitAllowingStateLoss();
  }

  private void showInformationFragment(boolean pAddToBackStack) {
    // On phones the list takes the whole width and a page opens on its own screen.
    if (MYTUtil.isTablet()) {
      shrinkLeftContainer();
    }
    String tag = MYTInformationListFragment.TAG;
    Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
    if (fragment == null) {
      fragment = MYTInformationListFragment.newInstance();
    }
    getChildFragmentManager().beginTransaction().replace(R.id.left_container, fragment, tag).commitAllowingStateLoss();
    // Runs the replace now so the list fragment is attached before setInitialSelection is called
    // on it.
    getChildFragmentManager().executePendingTransactions();
    // Only on a tablet's first pass is a row selected and the first page shown; on phones pages
    // open their own activity instead.
    if (pAddToBackStack && MYTUtil.isTablet()) {
      MYTInformationListFragment informationListFragment = (MYTInformationListFragment) fragment;
      informationListFragment.setInitialSelection();
      // show the first row
      String preferredInfoPageLanguage = MYTUtil.getPreferredInfoPageLanguage();
      List<MYTAppPage> appPages = MYTApplication.getApplicationModel().getAppPages(preferredInfoPageLanguage);
      // With no pages for the preferred language, the right container is left as it is.
      if (!JSAArrayUtil.isEmpty(appPages)) {
        MYTAppPage appPage = appPages.get(0);
        showInformationWebViewFragment(appPage);
      }
    }
  }

  private void showCollectionsFragment() {
    expandLeftContainer();
    String tag = MYTCollectionsGridFragment.TAG;
    Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
    if (fragment == null) {
      fragment = MYTCollectionsGridFragment.newInstance();
    }

    getChildFragmentManager().beginTransaction().replace(R.id.left_container, fragment, tag).commitAllowingStateLoss();
  }

  private void showEventsFragment() {
    expandLeftContainer();
    String tag = MYTEventListFragment.TAG;
    Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
    if (fragment == null) {
      fragment = MYTEventListFragment.newInstance();
    }

    getChildFragmentManager().beginTransaction().replace(R.id.left_container, fragment, tag).commitAllowingStateLoss();
  }

  private void showInformationWebViewFragment(MYTAppPage pAppPage) {
    // The page id is part of the tag, so each page gets its own fragment, which is reused when the
    // same page is shown again.
    String tag = MYTInformationPageFragment.TAG + pAppPage.mId;
    Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
    if (fragment == null) {
      fragment = MYTInformationPageFragment.newInstance(pAppPage);
    }

    getChildFragmentManager().beginTransaction().replace(R.id.right_container, fragment, tag).commitAllowingStateLoss();
  }

  private void showGeoFencesFragment() {
    String tag = MYTGeoFenceListFragment.TAG;
    Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
    if (fragment == null) {
      fragment = MYTGeoFenceListFragment.newInstance();
    }

    FragmentTransaction transaction = getChildFragmentManager().beginTransaction().replace(R.id.right_container, fragment, tag);
    // On phones the list covers the page list, so back returns to it as from a group's list.
    if (!MYTUtil.isTablet()) {
      shrinkLeftContainer();
      transaction.addToBackStack(FRAGMENT_BACKSTACK_INFORMATION);
    }
    transaction.commitAllowingStateLoss();
  }

  private void showGroupFragment(MYTTour pTour) {
    shrinkLeftContainer();
    MYTTourListFragment groupListFragment = MYTTourListFragment.newInstance(pTour);

    // A new list fragment is created for every group and put on the back stack, so back pops it
    // and onBackStackChanged widens the left list.
    getChildFragmentManager().beginTransaction().replace(R.id.right_container, groupListFragment).addToBackStack(FRAGMENT_BACKSTACK_TOURS)
        .commitAllowingStateLoss();
  }

  private void showMapFragment() {
    shrinkLeftContainer();
    String tag = MYTMapFragment.TAG;
    Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
    if (fragment == null) {
      fragment = MYTMapFragment.newInstance(-1);
    }
    // On the back stack so closeMap or a back press pops it and the left container widens again.
    getChildFragmentManager().beginTransaction().replace(R.id.right_container, fragment, tag).addToBackStack(FRAGMENT_BACKSTACK_MAP)
        .commitAllowingStateLoss();
  }

  public void clearBackStack() {
    // Pops every entry, and onBackStackChanged then sees an empty stack and expands the left
    // container.
    getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  @Override
  public void showTour(MYTTour pTour) {
    MYTTourDetailsActivity.startActivity(getActivity(), pTour);
  }

  @Override
  public void closeMap() {
    getChildFragmentManager().popBackStack();
  }

  @Override
  @NonNull
  public MYTAppPage getAppPage() {
    // Throws if a child fragment calls it, as this fragment has no page of its own.
    throw new IllegalStateException("Should not be used by this fragment");
  }

  @Override
  public void showChildInfoPage(@NonNull MYTAppPage appPage) {
    informationRowClicked(appPage);
  }

  @Override
  public MYTTour getTour() {
    return null;
  }

  @Override
  public int getTourId() {
    return 0;
  }

  @Override
  public void informationRowClicked(MYTAppPage pRow) {
    Fragment rightContainer = getChildFragmentManager().findFragmentById(R.id.right_container);
    // Compares page ids with equals, so the page shown on the right needs a non-null mId.
    if (rightContainer instanceof MYTInformationPageFragment && ((MYTInformationPageFragment) rightContainer).getAppPage().mId
        .equals(pRow.mId)) {
      // do nothing, we are already showing this page
    } else if (MYTUtil.isTablet()) {
      showInformationWebViewFragment(pRow);
    } else {
      // Phones have no room beside the list, so the page opens in its own activity.
      MYTInformationActivity.startActivity(getActivity(), pRow);
    }
  }

  @Override
  public void notificationsRowClicked() {
    Fragment rightContainer = getChildFragmentManager().findFragmentById(R.id.right_container);
    // Showing it again would replace the fragment with itself, so a click on the already shown
    // list does nothing.
    if (rightContainer instanceof MYTGeoFenceListFragment) {
      // do nothing, we are already showing this page
    } else {
      showGeoFencesFragment();
    }
  }

  @Override
  public void viewGeoFence(MYTGeoFence pGeoFence) {
    MYTGeoFenceActivity.startActivity(getActivity(), pGeoFence);
  }

  @Override
  public void viewTourFromGrid(MYTTour pTour) {
    // Empties the back stack first, so a group opened from the grid replaces any detail already
    // open instead of stacking on it.
    getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    viewTour(pTour);
  }

  @Override
  public void viewTour(MYTTour pTour) {
    // Tours open their detail screen; other entries are groups, whose member list goes into the
    // right container.
    if (pTour.isTour()) {
      MYTTourDetailsActivity.startActivity(getActivity(), pTour);
    } else {
      showGroupFragment(pTour);
    }
  }

  @Override
  public void showMap() {
    // The map is shown only with a network connection; otherwise a short toast is displayed and
    // nothing changes.
    if (!JSANetworkUtil.isNetworkConnected(getActivity())) {
      Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
    } else {
      showMapFragment();
    }
  }

  /**
   * Callbacks from the fragment to the hosting activity.
   */
  public interface FragmentListener {

  }

}
