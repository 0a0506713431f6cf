/*
 * Hosts the settings screen, runs the location permission flow for MYTSettingsFragment and shows
 * the coupon dialog. checkLocationPermission either reports an existing grant at once or asks the
 * system, whose answer arrives in onRequestPermissionsResult. Both paths end in
 * handleLocationPermissionResult, which forwards the outcome to the settings fragment. A denial
 * with no rationale allowed is treated as permanent and offers a shortcut to the system app
 * settings.
 */
package com.alsanix.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.ui.dialog.MYTEnterCouponDialogFragment;
import com.alsanix.android.ui.settings.MYTSettingsFragment;
import com.alsanix.android.util.MYTPermissionUtil;

/**
 * Activity for showing in-app settings to user.
 */
public class MYTSettingsActivity extends MYTAbstractActivity implements MYTSettingsFragment.FragmentListener, MYTEnterCouponDialogFragment.FragmentListener {

    /**
     * Ties requestPermissions to its callback; results with any other code go to the superclass.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 100;

    public static Intent startActivity(Activity callingActivity) {
        Intent intent = new Intent(callingActivity, MYTSettingsActivity.class);
        callingActivity.startActivity(intent);
        return intent;
    }

    /**
     * kill and re-create the settings activity.
     */
    public static Intent restartActivity(Activity callingActivity) {
        Intent intent = new Intent(callingActivity, MYTSettingsActivity.class);
        // The new instance is started and the caller finished, so the screen appears to reload in
        // place; the zero resources request no transition animation.
        callingActivity.overridePendingTransition(0, 0);
        callingActivity.startActivity(intent);
        callingActivity.finish();
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_activity_settings);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {

            boolean permissionGranted = MYTPermissionUtil.verifyPermissions(grantResults);

            // The fragment hears the result before the permanent-denial check, so it updates
            // whether or not the snackbar follows.
            handleLocationPermissionResult(permissionGranted);

            // After a denial, shouldShowRequestPermissionRationale returns false when the user
            // chose not to be asked again, so this combination is treated as a permanent denial.
            if (!permissionGranted && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                handlePermissionPermanentlyDenied();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void checkLocationPermission(boolean promptIfNotGranted) {
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When not granted and no prompt is wanted, nothing is reported back, so the
            // fragment's state stays as it was.
            if (promptIfNotGranted) {
                // ask the user for the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
            }
        } else {
            // An existing grant is reported at once, without showing the system dialog.
            handleLocationPermissionResult(true);
        }
    }

    private void handlePermissionPermanentlyDenied() {
        final View mainView = findViewById(android.R.id.content);

        // Anchored on the content view for LENGTH_LONG, with an action that leads out of the app.
        Snackbar snackbar = Snackbar.make(mainView, R.string.msg_permission_permanently_denied, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(this, android.R.color.white))
                .setAction(R.string.title_activity_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens this app's page in the system settings, the only place a
                        // permanently denied permission can be granted again.
                        Intent intent = MYTPermissionUtil.getAppSettingsIntent(MYTSettingsActivity.this);
                        startActivity(intent);
                    }
                })
                .show();
    }

    private void handleLocationPermissionResult(boolean granted) {
        // The lookup goes through the framework fragment manager, matching the
        // android.app.Fragment import, not the support manager that showEnterCouponDialog uses.
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment);
        if (fragment instanceof MYTSettingsFragment) {
            ((MYTSettingsFragment) fragment).handleLocationPermissionResult(granted);
        }

        setTitle(R.string.title_activity_settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showEnterCouponDialog() {
        MYTEnterCouponDialogFragment fragment = MYTEnterCouponDialogFragment.newInstance();
        // The listener is set on the new dialog instance before it is shown under its TAG.
        fragment.setFragmentListener(this);
        fragment.show(getSupportFragmentManager(), MYTEnterCouponDialogFragment.TAG);
    }

    // region MYTEnterCouponDialogFragment.FragmentListener
    @Override
    public void onCouponRedeemedSuccessfully() {
    }
    // endregion
}
