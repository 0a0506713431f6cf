/*
 * Shows geofence logging on a three-tab screen: a tab strip is tied to a view pager, and the
 * pager's adapter creates the active-log, fence-event and map fragments by position. On create,
 * the layout is inflated, views are bound, the pager and tabs are wired, the tabs are coloured
 * from the application model's palette, and the activity registers as a geofence log listener on
 * that model. It unregisters in onDestroy. When the model reports a new location update frequency,
 * the flag is stored and the options menu is rebuilt so its rate item reads FAST or SLOW.
 */
package com.alsanix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceActiveLogFragment;
import com.alsanix.android.ui.geofences.logging.MYTGeoFenceEventFragment;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceLogListener;
import com.alsanix.android.ui.geofences.logging.MYTGeofenceMapFragment;
import com.alsanix.android.util.MYTColorPalette;

import nz.co.meldavia.android.app.JSAFragmentPagerAdapter;

public class MYTGeofenceLogActivity extends MYTAbstractActivity implements MYTGeofenceLogListener
{
    /**
     * Opens this screen with an explicit intent that carries no extras.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, MYTGeofenceLogActivity.class);
        context.startActivity(intent);
    }

    @BindView(R.id.tabs)
    TabLayout mTabs;
    @BindView(R.id.content_pager)
    ViewPager mViewPager;

    private PagerAdapter mAdapter;
    /**
     * Starts false, so the menu reads SLOW until the model's first frequency callback arrives.
     */
    private boolean mFasterLocationUpdates = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.geofence_log_activity);
        // Binding must come after setContentView, because the views are looked up in the inflated
        // layout.
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);

        mAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // Only three pages exist, so a limit of 3 keeps every page alive and no tab's fragment is
        // torn down when the user swipes away.
        mViewPager.setOffscreenPageLimit(3);
        // setupWithViewPager builds the tabs from the adapter's count and getPageTitle, so tab
        // labels come from PagerAdapter.
        mTabs.setupWithViewPager(mViewPager);

        recolorViews();

        MYTApplication.getApplicationModel().addGeofenceLogListener(this);
    }

    private void recolorViews()
    {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // With no palette, the tabs keep the colours defined in the layout.
        if (colorPalette == null)
        {
            return;
        }

        int contentTextColor = colorPalette.getActionBarTextColor();
        // Normal and selected text share one colour, so only the indicator marks the selected tab.
        mTabs.setTabTextColors(contentTextColor, contentTextColor);
        mTabs.setSelectedTabIndicatorColor(contentTextColor);
        mTabs.setBackgroundColor(colorPalette.getTitleBarColor());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Undoes the registration made in onCreate, so the model stops calling back into a
        // destroyed activity.
        MYTApplication.getApplicationModel().removeGeofenceLogListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.geofence_logs, menu);

        MenuItem locationRate = menu.findItem(R.id.menu_location_updates_rate);
        // The menu is rebuilt whenever onLocationListenerUpdated calls invalidateOptionsMenu, so
        // this title tracks the latest flag.
        locationRate.setTitle(mFasterLocationUpdates ? "FAST" : "SLOW");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onGeofenceEvent(@NonNull MYTGeoFenceEventFragment.GeofenceEvent geofenceEvent)
    {
    }

    @Override
    public void onLocationListenerUpdated(boolean fasterFrequency)
    {
        mFasterLocationUpdates = fasterFrequency;
        // Triggers onCreateOptionsMenu again, so for example a true value turns the rate item's
        // title into "FAST".
        invalidateOptionsMenu();
    }

    private static class PagerAdapter extends JSAFragmentPagerAdapter
    {
        PagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public int getCount()
        {
            // Must match the cases handled in getItem and getPageTitle, which both throw for any
            // other position.
            return 3;
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case 0:
                    return MYTGeoFenceActiveLogFragment.newInstance();
                case 1:
                    return MYTGeoFenceEventFragment.newInstance();
                case 2:
                    return MYTGeofenceMapFragment.newInstance();
            }

            // Reached for any position outside 0 to 2.
            throw new IllegalArgumentException("Unsupported tab position: " + position);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return "Active";
                case 1:
                    return "Fence Events";
                case 2:
                    return "Map";
            }

            throw new IllegalArgumentException("No title set for position: " + position);
        }
    }
}
