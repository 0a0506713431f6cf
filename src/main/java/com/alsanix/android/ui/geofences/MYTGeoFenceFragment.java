/*
 * Shows one geofence's HTML body in a WebView, wrapped in a page whose text direction, link colour
 * and font colour come from the view's layout and the app's colour palette. The geofence comes
 * from the arguments set by newInstance, or else from the host activity through FragmentListener.
 * updateView draws only after onActivityCreated has set mViewsInitialised and while the fragment
 * is added. recolorViews copies palette colours into fields and then redraws, and it runs again
 * whenever an "event_app_colors_loaded" event arrives while the fragment is registered, between
 * onStart and onStop. Text zoom follows a stored text-size preference.
 */
package com.alsanix.android.ui.geofences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Displays a single geofence
 */
public class MYTGeoFenceFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {
    //
    // General constants
    //
    public static final String TAG = MYTGeoFenceFragment.class.getSimpleName();

    //
    // Extra constants
    //
    private static final String GEO_FENCE_EXTRA = "geo_fence_extra";

    //
    // Fragment listener
    //

    public interface FragmentListener {
        MYTGeoFence getGeoFence();
    }

    //
    // Member variables
    //
    private FragmentListener mFragmentListener;
    /**
     * Set to true only in onActivityCreated, once mGeoFence has been found; updateView and
     * recolorViews check it so they never touch mWebView or mGeoFence before then.
     */
    private boolean mViewsInitialised;
    private WebView mWebView;

    // Geo fence being displayed
    private MYTGeoFence mGeoFence;

    /**
     * Black until recolorViews replaces these with palette values; both are placed as raw text
     * into the HTML colour attribute and the CSS rule.
     */
    private String mFontColor = "#000000";
    private String mLinkColor = "#000000";

    //
    // Given a geo fence, return an instance of MYTGeoFenceFragment
    //
    public static MYTGeoFenceFragment newInstance(MYTGeoFence geoFence) {

        Bundle args = new Bundle();
        MYTGeoFenceFragment fragment = new MYTGeoFenceFragment();
        args.putParcelable(GEO_FENCE_EXTRA, geoFence);
        fragment.setArguments(args);

        return fragment;
    }

    //
    // Lifecycle
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview_fragment, parent, false);

        mWebView = (WebView) rootView.findViewById(R.id.webview);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        super.onActivityCreated(savedInstanceState);

        // Store an initialised instance of FragmentListener for easy reference
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        // See if a geo fence was passed via the arguments
        if (getArguments() != null && getArguments().containsKey(GEO_FENCE_EXTRA)) {
            mGeoFence = getArguments().getParcelable(GEO_FENCE_EXTRA);

        } else {
            // This path needs the host activity to implement FragmentListener, because
            // mFragmentListener is set only in that case.
            mGeoFence = mFragmentListener.getGeoFence();
        }

        if (mGeoFence == null) {
            throw new IllegalStateException("Cannot create MYTGeoFenceFragment without a geo fence.");
        }

        sendGAScreen();

        // Update views
        mViewsInitialised = true;
        // If the palette is not loaded yet, this does nothing; the updateView in onStart then
        // draws with the default colours, and a later colours-loaded event redraws.
        recolorViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register listener
        MYTApplication.getApplicationModel().registerListener(this);

        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister listener
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    /**
     * Send a screen name to the Google Analytics tracker
     */
    private void sendGAScreen() {
        MYTGoogleAnalyticsUtil.sendScreen(getActivity(), String.format("/app/%s/geofence/%s", getString(R.string.app_id), mGeoFence.getUniqueId()));
    }

    //
    // UI
    //

    private void updateView() {

        // The layout params are cast to LinearLayout.LayoutParams, so the web view must sit in a
        // LinearLayout. Only Gravity.LEFT gives "ltr"; any other gravity gives "rtl". The geofence
        // body is inserted without escaping, so it is rendered as HTML.
        if (isAdded() && mViewsInitialised) {
            // Text direction follows the web view's gravity
            String finalResult = "<html><style>body {direction:" +
                    ((((LinearLayout.LayoutParams) mWebView.getLayoutParams()).gravity == Gravity.LEFT) ? "ltr" : "rtl") +
                    "}a {color:" + mLinkColor + ";}</style><body>" +
                    // Language span
                    "<span lang=\"he\">" +
                    // Change text color
                    "<font color=\"" + mFontColor +
                    "\">" + mGeoFence.getGeofenceBody() + "</font></span></body></html>";

            mWebView.loadDataWithBaseURL(null, finalResult, "text/html", "utf-8", null);

            // Set the text zoom from the text size preference
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext());

            // The preference holds a number stored as a string; text that is not numeric would
            // throw NumberFormatException here.
            Integer prefTextSize = Integer.valueOf(sharedPreferences.getString("text_size_preference", String.valueOf(R.integer.normal_text)));

            int zoomPercent = 100;

            // The Integer is unboxed and compared by value. For example, a stored small_text value
            // gives 75%, a large_text value gives 125%, and any other value stays at 100%.
            if (prefTextSize == getResources().getInteger(R.integer.small_text)) {
                zoomPercent = 75;

            } else if (prefTextSize == getResources().getInteger(R.integer.large_text)) {
                zoomPercent = 125;
            }

            mWebView.getSettings().setTextZoom(zoomPercent);

        }
        // Cannot update the view if views are not yet initialised or not attached to parent activity
    }

    private void recolorViews() {

        // Get color palette
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

        // A null palette means the colours are not loaded yet; onEvent calls this again when they
        // arrive.
        if (colorPalette != null && mViewsInitialised) {

            mWebView.setBackgroundColor(colorPalette.getBackgroundColor());

            mFontColor = colorPalette.mTextColor;
            mLinkColor = colorPalette.getLinkHexColor();

            updateView();
        }
    }

    // Event received
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {

        // Other property names are ignored.
        if (event.getPropertyName().equals("event_app_colors_loaded")) {
            recolorViews();
        }
    }

    //
    // Public methods
    //

    public MYTGeoFence getGeoFence() {
        // Returns null until onActivityCreated has run.
        return mGeoFence;
    }
}
