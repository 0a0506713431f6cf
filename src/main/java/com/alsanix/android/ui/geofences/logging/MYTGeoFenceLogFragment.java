/*
 * Provides the shared list-screen behaviour for the geofence log fragments. It inflates
 * geofence_log_fragment, binds its container and empty-state views with ButterKnife, and when the
 * activity is created asks the subclass for its adapter through createAdapter and attaches it to
 * the list. mViewsInitialised is set only after that step, and both recolorViews and the
 * subclasses' refresh code test it before touching views. Colours come from the application
 * model's palette. An optional FragmentListener is looked up first on the parent fragment, then on
 * the host activity.
 */
package com.alsanix.android.ui.geofences.logging;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.util.MYTColorPalette;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Base list fragment for the geofence log screens; subclasses supply the adapter.
 */
public abstract class MYTGeoFenceLogFragment extends ListFragment implements AdapterView.OnItemClickListener {
    public static final  String TAG = "MYTGeoFenceLogFragment";

    //~ Instance fields --------------------------------------------------------------------------------------------------------------------------- //

    @BindView (R.id.parent_container)
    View mParentContainer;
    /**
     * android.R.id.empty is the id ListFragment uses for the view it shows while the list has no
     * rows.
     */
    @BindView (android.R.id.empty)
    TextView mEmptyView;

    /**
     * Null until onActivityCreated calls createAdapter; subclasses notify it after changing their
     * lists.
     */
    protected ArrayAdapter mAdapter;
    /**
     * Set true in onActivityCreated and never reset here; guards code that needs the adapter and
     * the bound views.
     */
    protected boolean mViewsInitialised;

    /**
     * Stays null when neither the parent fragment nor the activity implements FragmentListener.
     */
    private FragmentListener mFragmentListener;

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.geofence_log_fragment, container, false);
        // Fills the @BindView fields, which recolorViews needs later.
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onActivityCreated(savedInstanceState);

        // The parent fragment takes precedence; the activity is checked only when the parent does
        // not implement the interface.
        if (getParentFragment() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getParentFragment();
        } else if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        // Runs after super.onActivityCreated, by which point the content view from onCreateView
        // exists and getListView can find the list.
        mAdapter = createAdapter();
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(this);

        // Must be set before recolorViews, which does nothing while the flag is false.
        mViewsInitialised = true;

        recolorViews();
    }

    /**
     * Must not return null; it is called once per onActivityCreated and its result is kept in
     * mAdapter.
     */
    @NonNull
    abstract ArrayAdapter createAdapter();

    @Override
    public void onStart() {

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onStart();

        // This updateView is private, so a subclass method of the same name does not override it;
        // subclasses call their own from their onStart.
        updateView();
    }

    @Override
    public void onStop() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    //~ Other ------------------------------------------------------------------------------------------------------------------------------------- //

    private void updateView() {

        if (isAdded() && !mViewsInitialised) {

        }
    }

    /**
     * Used to tell all the view elements to match the color scheme.
     */
    private void recolorViews() {
        MYTApplicationModel applicationModel = MYTApplication.getApplicationModel();
        MYTColorPalette colorPalette = applicationModel.getColorPalette();

        // With no palette, the default styling from the layout stays in place.
        if ((colorPalette != null) && mViewsInitialised) {
            getListView().setDivider(colorPalette.getDividerStyle());
            // The divider is fixed at 1 pixel whatever height the palette drawable has.
            getListView().setDividerHeight(1);

            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
            mEmptyView.setTextColor(colorPalette.getTextColor());
        }
    }

    //~ Interfaces -------------------------------------------------------------------------------------------------------------------------------- //

    public interface FragmentListener {

    }
}
