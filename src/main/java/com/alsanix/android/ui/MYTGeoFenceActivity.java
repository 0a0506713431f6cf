/*
 * Shows one geofence passed in the launch intent: it reads the geofence from the extra, fails
 * without one, titles the screen with it and hands it to its fragment through getGeoFence.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.ui.geofences.MYTGeoFenceFragment;

/******************************************************************************
 * MYTGeoFenceActivity
 *******************************************************************************/
public class MYTGeoFenceActivity extends MYTAbstractActivity implements MYTGeoFenceFragment.FragmentListener {

  private static final String   GEO_FENCE_EXTRA = "geo_fence_extra";

  private MYTGeoFence mGeoFence;

  /**
   * Parcels the geofence into the extra, starts the activity from the caller and returns the
   * intent.
   */
  public static Intent startActivity(Activity _activity, MYTGeoFence _geoFence) {
    Intent intent = new Intent(_activity, MYTGeoFenceActivity.class);
    intent.putExtra(GEO_FENCE_EXTRA, (Parcelable) _geoFence);
    _activity.startActivity(intent);
    return intent;
  }
  /**
   * Fills an intent the caller supplies. setFlags replaces any earlier flags with NEW_TASK and
   * CLEAR_TASK, so the activity starts in a fresh task that replaces the existing one.
   */
  public static Intent buildIntent(Intent _intent, MYTGeoFence _geoFence) {
    _intent.putExtra(GEO_FENCE_EXTRA, (Parcelable) _geoFence);
    _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return _intent;
  }

  @Override
  public void onCreate(Bundle _savedInstanceState) {
    super.onCreate(_savedInstanceState);
    setContentView(R.layout.geofence_activity);
    ButterKnife.bind(MYTGeoFenceActivity.this, MYTGeoFenceActivity.this);
    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    mGeoFence = getIntent().getParcelableExtra(GEO_FENCE_EXTRA);
    // A missing extra throws at once, before the title or the fragment can use the geofence.
    if (mGeoFence == null) throw new IllegalStateException("Cannot start MYTGeoFenceActivity without a geo fence");
    setTitle(mGeoFence.getTitle());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem _menuItem) {
    int itemId = _menuItem.getItemId();
    // Home finishes the activity, and the item is still passed to super.
    if (itemId == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(_menuItem);
  }

  @Override
  public MYTGeoFence getGeoFence() {
    return mGeoFence;
  }
}
