/*
 * Shows a splash screen with a loading image, a map view and a status text, and updates the text
 * from property-change events published by the application model. The fragment registers as a
 * listener in onStart and unregisters in onStop, so events only reach it while it is started. Each
 * map-view lifecycle call is forwarded from the matching fragment lifecycle method. updateView
 * does nothing until onActivityCreated has set mViewsInitialised.
 */
package com.alsanix.android.ui.splash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.util.MYTImageUtil;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * The splash fragment
 */
public class MYTSplashFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    /*
        FRAGMENT MEMBERS
     */
    private ImageView mImageView;
    private MapView mMapView;
    private TextView mTextView;

    private MYTSplashFragment.FragmentListener mFragmentListener;
    /**
     * Set true at the end of onActivityCreated, after the views exist and the map view has had
     * onCreate; updateView returns early until then.
     */
    private boolean mViewsInitialised;

    /*
        INTERFACE
     */
    public interface FragmentListener {
    }

    /*
        FACTORY METHODS
        Fragment should be initialised the Java way, although cannot enforce this if it's recreated by Android.
      */

    public static MYTSplashFragment newInstance() {
        // An empty bundle is still attached, so getArguments() is non-null even though no
        // arguments are passed.
        Bundle arguments = new Bundle();
        MYTSplashFragment fragment = new MYTSplashFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /*
        LIFECYCLE METHODS
     */

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.splash_fragment, viewGroup, false);

        mImageView = (ImageView) root.findViewById(R.id.splash_imageview);
        mMapView = (MapView) root.findViewById(R.id.map);
        mTextView = (TextView) root.findViewById(R.id.state_textview);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps this instance across activity recreation, so fields such as mViewsInitialised
        // persist, while onCreateView still inflates fresh views each time.
        setRetainInstance(true);

        // The listener is set only when the host activity implements FragmentListener; otherwise
        // it stays null.
        if (getActivity() instanceof FragmentListener)
            mFragmentListener = (FragmentListener) getActivity();

        // MapView requires onCreate to be forwarded before its other lifecycle calls, and it is
        // given the saved state bundle.
        mMapView.onCreate(savedInstanceState);

        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so onEvent only runs while the fragment is started
        // and mTextView has been bound.
        MYTApplication.getApplicationModel().registerListener(this);

        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is resumed after super.onResume and paused before super.onPause, mirroring the
        // fragment's own order.
        mMapView.onResume();

        if (MYTApplication.isDebugging())
            JSALogUtil.currentMethod();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The map is destroyed with the view, not the fragment, because the retained fragment
        // outlives its views.
        mMapView.onDestroy();
        super.onDestroyView();
    }

    /*
        METHODS
     */

    /**
     * Configure the view
     */
    private void updateView() {
        //only set view content if the view is added to the Activity, and the views have been initialised.
        if (!isAdded() || !mViewsInitialised)
            return;

        MYTImageUtil.displayLoadingImage(mImageView);
    }

    /*
        INITIALISATION EVENTS
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Only two property names are handled; events with any other name are ignored. The value
        // is cast to a load-config State, so a value of another type would throw
        // ClassCastException.
        if (event.getPropertyName().equals("initialisation_event")) {
            MYTLoadConfigJob.State currentState = (MYTLoadConfigJob.State) event.getValue();

            switch (currentState) {
                // Both local loading stages show the same text; any state not listed here leaves
                // the text unchanged.
                case LOAD_CONFIG_FILE:
                case LOAD_CONFIG_DB:
                    mTextView.setText(getString(R.string.loading_tours));
                    mTextView.setVisibility(View.VISIBLE);
                    break;
                case DOWNLOAD_CONFIG:
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setText(getString(R.string.checking_for_updates));
                    break;
            }
        } else if (event.getPropertyName().equals("initialisation_message")) {
            String message = (String) event.getValue();

            // A null or empty message is ignored, so the previous status text stays visible.
            if (TextUtils.isEmpty(message))
                return;

            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(message);
        }
    }
}
