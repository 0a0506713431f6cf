/*
 * Shows events in a single-choice list. The events are loaded by a background task once the
 * activity is created. Taps on offers, links and calendar actions go to a FragmentListener, taken
 * from the parent fragment or else from the activity. On phones an empty spacer view, sized from a
 * fixed aspect ratio, is added as a list header, which is why positions move by one between the
 * list view and the adapter. A row expands when its item is checked and notifyDataSetChanged makes
 * the adapter rebind rows against the new checked position. While started, the fragment listens
 * for application-model property changes and recolours, reloads the banner or refreshes.
 */
package com.alsanix.android.ui.event;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTConstants;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTImageUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTEventListFragment extends ListFragment implements
        JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener, MYTEventAdapter.Listener {

    public static final String TAG = MYTEventListFragment.class.getSimpleName();

    private View mParentContainer, mEmptyView, mHeaderView;
    private ProgressDialog mProgressDialog;
    private ImageView mBannerImageView;

    private MYTEventAdapter mAdapter;
    /**
     * The same list object is handed to the adapter. The load task clears and refills it in place,
     * so the adapter sees the new events without being rebuilt.
     */
    private List<MYTEvent> mEvents = new ArrayList<>();

    private int mLastClickedPosition;
    /**
     * setInitialSelection sets mSetFirstPage, and updateView uses it once. mViewsInitialised stops
     * updateView and recolorViews from touching the list before onActivityCreated has built it.
     */
    private boolean mSetFirstPage, mViewsInitialised;
    private LoadCalendarEventsAsyncTask mAsyncTask;
    private FragmentListener mFragmentListener;

    public static MYTEventListFragment newInstance() {
        Bundle arguments = new Bundle();

        MYTEventListFragment fragment = new MYTEventListFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.information_list_fragment, container, false);

        mParentContainer = view.findViewById(R.id.parent_container);
        mBannerImageView = (ImageView) view.findViewById(R.id.banner_imageview);
        mEmptyView = view.findViewById(R.id.empty_textview);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onActivityCreated(savedInstanceState);

        // The parent fragment is tried before the activity. If neither implements
        // FragmentListener, the field stays null.
        if (getParentFragment() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getParentFragment();
        } else if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        if (!MYTUtil.isTablet()) {
            mHeaderView = new View(getActivity());
            Pair<Float, Float> dimensionRatio = MYTConstants.IMAGE_HEADER_TABLET_PORTRAIT;
            // For example, a ratio pair of (1600, 900) on a display 1080 pixels wide gives a ratio
            // of 0.5625 and a header height of 607 after truncation.
            float ratio = dimensionRatio.second / dimensionRatio.first;
            int width = JSADimensionUtil.getDefaultDisplayWidth(getActivity());
            int height = (int) (width * ratio);
            mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            setupHeaderImageView();
        } else {
            mBannerImageView.setVisibility(View.GONE);
        }

        // hasHeader is !isTablet(), the same test addPhoneListViewHeader uses to decide whether to
        // add the header, so the adapter's offset matches the header.
        mAdapter = new MYTEventAdapter(getActivity(), mEvents, getListView(), this, !MYTUtil.isTablet());
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // This must run after mAdapter exists because it wraps it. It replaces the adapter that
        // was set directly just above.
        addPhoneListViewHeader();
        // Set only after the list, adapter and header are in place, so recolorViews and any later
        // updateView call can safely use them.
        mViewsInitialised = true;

        recolorViews();
        loadEvents();
    }

    /**
     * Wraps the event adapter in a HeaderViewListAdapter, adding the spacer as a non-selectable
     * header on phones only. On tablets both lists are empty and the wrapper just passes the
     * events through.
     */
    private void addPhoneListViewHeader() {
        ArrayList<ListView.FixedViewInfo> headers = new ArrayList<>(0);
        if (!MYTUtil.isTablet()) {
            ListView.FixedViewInfo headerInfo = getListView().new FixedViewInfo();
            headerInfo.view = mHeaderView;
            headerInfo.isSelectable = false;
            headers.add(headerInfo);
        }

        ArrayList<ListView.FixedViewInfo> footers = new ArrayList<>(0);
        HeaderViewListAdapter adapter = new HeaderViewListAdapter(headers, footers, mAdapter) {
            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }
        };
        getListView().setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Property events arrive only between onStart and onStop. updateView runs on every start,
        // so the list is refreshed after any stop.
        MYTApplication.getApplicationModel().registerListener(this);

        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onDestroyView() {
        // Cancelling a running AsyncTask stops onPostExecute from being called, so the task does
        // not touch views that are about to be destroyed. The dialog is also dismissed so it does
        // not outlive the view.
        cancelTask();
        hideLoadingView();
        super.onDestroyView();
    }

    private void sendGAScreen() {
        String screenName = "/app/%s/calendar_events_list";
        screenName = String.format(screenName, getString(R.string.app_id));
        MYTGoogleAnalyticsUtil.sendScreen(getActivity(), screenName);
    }

    private void updateView() {
        // On the first call after setInitialSelection, list position 0 is checked before the rows
        // are rebound.
        if (isAdded() && mViewsInitialised) {
            if (mSetFirstPage) {
                mSetFirstPage = false;
                getListView().setItemChecked(0, true);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    private void recolorViews() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

        // The palette may still be null at this point. The "event_app_colors_loaded" property
        // event calls this method again.
        if (colorPalette != null && mViewsInitialised) {
            getListView().setDivider(colorPalette.getDividerStyle());
            getListView().setDividerHeight(1);
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
        }
    }

    private void setupHeaderImageView() {
        MYTImageUtil.displayHeaderImage(mBannerImageView);
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        String propertyName = event.getPropertyName();
        // Property names not listed here are ignored.
        switch (propertyName) {
            case "event_app_colors_loaded":
                recolorViews();
                break;
            case "event_app_data_loaded":
                setupHeaderImageView();
                break;
            case "event_app_pages_loaded":
                updateView();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MYTEvent event = (MYTEvent) parent.getItemAtPosition(position);
        // In single-choice mode the ListView has already checked the tapped item before this
        // listener runs, so only a rebind is needed to expand that row.
        mAdapter.notifyDataSetChanged();
    }

    public void setInitialSelection() {
        mSetFirstPage = true;
    }

    @Override
    public void onOfferButtonClicked(@NonNull MYTEvent event) {
        String link = event.getOfferUrl();
        // A null or empty offer URL makes the offer button do nothing.
        if (!TextUtils.isEmpty(link)) {
            mFragmentListener.onLinkClicked(link);
        }
    }

    @Override
    public void onAddToCalendarClicked(@NonNull MYTEvent event) {
        mFragmentListener.onAddToCalendarClicked(event);
    }

    @Override
    public void onLinkClicked(@NonNull String link) {
        mFragmentListener.onLinkClicked(link);
    }

    @Override
    public void onTitleClicked(@NonNull MYTEvent event) {
        // Adds the header offset to turn the adapter index into a list position. For example, on a
        // phone the event at index 2 is at position 3. Tapping the title of the expanded row
        // unchecks it and collapses it. Otherwise the row is checked, and single-choice mode
        // unchecks the row checked before.
        int position = mAdapter.getPosition(event) + (!MYTUtil.isTablet() ? 1 : 0);
        if (getListView().getCheckedItemPosition() == position) {
            getListView().setItemChecked(position, false);
        } else {
            getListView().setItemChecked(position, true);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void loadEvents() {
        // Any load already running is cancelled first, so only one task at a time can fill
        // mEvents.
        cancelTask();
        mAsyncTask = new LoadCalendarEventsAsyncTask(getActivity());
        mAsyncTask.execute();
    }

    private void cancelTask() {
        // Only a running task is cancelled. A pending or finished task is simply dropped when the
        // reference is cleared.
        if (mAsyncTask != null && mAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mAsyncTask.cancel(true);
        }
        mAsyncTask = null;
    }

    private void showLoadingView() {
        // Any dialog already showing is dismissed first, so at most one loading dialog is on
        // screen.
        hideLoadingView();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.loading_events));
        mProgressDialog.show();
    }

    private void hideLoadingView() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    public interface FragmentListener {
        public void onAddToCalendarClicked(@NonNull MYTEvent event);

        public void onLinkClicked(@NonNull String link);
    }

    /**
     * Hooks the shared calendar-loading task so it shows the loading dialog before starting and
     * fills this fragment's list when it finishes.
     */
    private class LoadCalendarEventsAsyncTask extends MYTLocalJobUtil.LoadCalendarEventsAsyncTask {

        public LoadCalendarEventsAsyncTask(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingView();
        }

        @Override
        protected void onPostExecute(List<MYTEvent> events) {
            super.onPostExecute(events);

            // A null result means the load failed. The events already loaded are kept and a
            // Snackbar is shown.
            if (events != null) {
                mEvents.clear();
                mEvents.addAll(events);
                mAdapter.notifyDataSetChanged();
                // updateView then applies any pending first-row selection against the new events.
                updateView();
            } else {
                Snackbar.make(mParentContainer, "Failed to load events", Snackbar.LENGTH_SHORT).show();
            }

            // The empty view reflects whatever mEvents holds after this call, so a failed first
            // load shows it.
            mEmptyView.setVisibility(mEvents.isEmpty() ? View.VISIBLE : View.GONE);

            hideLoadingView();
        }
    }
}
