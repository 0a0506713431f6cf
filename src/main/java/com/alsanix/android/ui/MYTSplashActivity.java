package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.ui.splash.MYTSplashFragment;

import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * The launcher: shows the splash while the app configuration, tours and collections load, then
 * opens the home screen.
 */
public class MYTSplashActivity extends MYTAbstractActivity implements MYTSplashFragment.FragmentListener {

    private static final String EXTRA_CHECK_FOR_UPDATES = "EXTRA_CHECK_FOR_UPDATES";

    /**
     * A normal launch asks the server for new app data only when the last successful download is
     * older than this; Settings can ask at any time.
     */
    private static final long UPDATE_CHECK_INTERVAL = DateUtils.DAY_IN_MILLIS;

    /**
     * Reloads everything with an update check. The task is cleared, so no screen showing the old
     * data stays behind the new home screen.
     */
    public static Intent startActivityForUpdates(Activity activity) {
        Intent intent = new Intent(activity, MYTSplashActivity.class);
        intent.putExtra(EXTRA_CHECK_FOR_UPDATES, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment is restored and the load already runs.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, MYTSplashFragment.newInstance()).commit();

            MYTApplicationModel model = MYTApplication.getApplicationModel();
            boolean checkForUpdates = getIntent().getBooleanExtra(EXTRA_CHECK_FOR_UPDATES, false)
                    || System.currentTimeMillis() - model.getLastUpdateTime() > UPDATE_CHECK_INTERVAL;

            // Cleared by the collections job once the splash is no longer needed, or by the config
            // job when it fails.
            model.setIsCheckingForUpdates(true);
            MYTLocalJobUtil.LoadConfigIntentService.startService(this, checkForUpdates);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Events are only received while started, so a load that ended meanwhile is seen here.
        if (!MYTApplication.getApplicationModel().isCheckingForUpdates()) {
            showHome();
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        super.onEvent(event);

        String propertyName = event.getPropertyName();
        if (MYTApplicationModel.EVENT_CHECKING_FOR_UPDATES.equals(propertyName)) {
            if (!((Boolean) event.getValue())) {
                showHome();
            }
        } else if (MYTApplicationModel.INITIALISATION_EVENT.equals(propertyName) && event.getValue() == MYTLoadConfigJob.State.ERROR) {
            // The config job failed and never starts the collections job.
            showHome();
        }
    }

    private void showHome() {
        if (isFinishing()) {
            return;
        }
        MYTHomeActivity.startActivity(this);
        finish();
    }
}
