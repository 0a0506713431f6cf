package com.alsanix.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.viewlink.MYTViewLinkFragment;
import com.alsanix.android.util.MYTColorPalette;

/**
 * Shows a link inside the app, coloured with the tour palette when opened from a tour.
 */
public class MYTViewLinkActivity extends MYTAbstractActivity implements MYTViewLinkFragment.FragmentListener {

    private static final String LINK_EXTRA = "link_extra";
    private static final String USE_TOUR_COLOURS_EXTRA = "use_tour_colours_extra";
    private static final String VIEW_LINK_TAG = "view_link";

    /**
     * Starts the activity from the given one and returns the intent it used. The url must not be
     * null, since onCreate throws without it.
     */
    public static Intent startActivity(FragmentActivity activity, String url, boolean useTourColours) {
        Intent intent = new Intent(activity, MYTViewLinkActivity.class);
        intent.putExtra(LINK_EXTRA, url);
        intent.putExtra(USE_TOUR_COLOURS_EXTRA, useTourColours);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewlink_activity);
        // Binds after setContentView so the views it looks up already exist.
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            // Up is handled by the fragment, which finishes this activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The fragment loads the link into a WebView, so a missing link fails here instead.
        if (getIntent().getStringExtra(LINK_EXTRA) == null) {
            throw new IllegalStateException("Cannot start MYTViewLinkActivity without a link");
        }

        // After recreation the fragment manager restores the fragment, with its WebView history.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, MYTViewLinkFragment.newInstance(getLink()), VIEW_LINK_TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history before leaving the activity.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(VIEW_LINK_TAG);
        // The instanceof check also covers a fragment not yet added, in which case back just
        // leaves.
        if (fragment instanceof MYTViewLinkFragment && ((MYTViewLinkFragment) fragment).canGoBack()) {
            ((MYTViewLinkFragment) fragment).goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void recolorActionBar() {
        recolorActionBar(getColorPalette());
    }

    @Override
    protected void recolorActionBarText() {
        recolorActionBarText(getColorPalette());
    }

    /**
     * The same choice of palette as the fragment makes for its menu icons.
     */
    private MYTColorPalette getColorPalette() {
        // The extra defaults to false, so an intent built without it gets the app palette.
        if (getUseTourColors()) {
            return MYTApplication.getApplicationModel().getTourColorPalette(false);
        }
        return MYTApplication.getApplicationModel().getColorPalette();
    }

    // region MYTViewLinkFragment.FragmentListener
    @Override
    public void onClosePressed() {
        finish();
    }

    @NonNull
    @Override
    public String getLink() {
        // Non-null only because onCreate rejects an intent that lacks the link.
        return getIntent().getStringExtra(LINK_EXTRA);
    }

    @Override
    public boolean getUseTourColors() {
        return getIntent().getBooleanExtra(USE_TOUR_COLOURS_EXTRA, false);
    }
    // endregion
}
