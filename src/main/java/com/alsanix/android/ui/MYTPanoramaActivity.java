/*
 * Shows a tour stop's panorama through a local web server owned by this activity. onCreate starts
 * the server for the stop. If the panorama files are not yet unzipped, it runs UnzipFilesTask in
 * the background behind a progress dialog that cannot be cancelled, and on success tells
 * MYTPanoramaFragment through onPanoramaUnzipped. The fragment reaches the server's state through
 * isServerReady and getUrl. onDestroy cancels the task and stops the server, so the server lives
 * only as long as the activity.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.panorama.MYTPanoramaFragment;
import com.alsanix.android.ui.panorama.MYTPanoramaWebServer;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.IOException;

/**
 * Activity for panoramic view of images in tour.
 */

public class MYTPanoramaActivity extends MYTAbstractActivity implements MYTPanoramaFragment.FragmentListener {
    private static final String TAG = "MYTPanoramaActivity";

    private static final String TOUR_STOP_EXTRA = "tour_stop_extra";

    /**
     * Only one dialog exists at a time, because showLoadingView dismisses any earlier one first.
     */
    private ProgressDialog mProgressDialog;

    private MYTPanoramaWebServer mWebServer;

    private MYTTourStop mTourStop;

    /**
     * Null when the panorama was already unzipped at creation, and again after onDestroy.
     */
    private UnzipFilesTask mUnzipFilesTask;

    /**
     * Start the {@link MYTPanoramaActivity} for a tour stop with a panoramic set of images.
     */
    public static Intent startActivity(@NonNull Activity activity, @NonNull MYTTourStop tourStop) {
        Intent intent = new Intent(activity, MYTPanoramaActivity.class);
        intent.putExtra(TOUR_STOP_EXTRA, (Parcelable) tourStop);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panorama_activity);
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mTourStop = getIntent().getParcelableExtra(TOUR_STOP_EXTRA);
        if (mTourStop == null) {
            throw new IllegalStateException("Cannot start MYTPanoramaActivity without a tour stop");
        }
        setTitle(mTourStop.getTitle());

        // The server is started before the unzip check, because isPanoramaUnzipped is asked of
        // this new server instance.
        startWebServer();
        if (!mWebServer.isPanoramaUnzipped()) {
            mUnzipFilesTask = new UnzipFilesTask(this, mWebServer);
            mUnzipFilesTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the worker thread. A cancelled AsyncTask skips onPostExecute,
        // so the fragment is not notified after the activity is gone.
        if (mUnzipFilesTask != null) {
            mUnzipFilesTask.cancel(true);
        }
        mUnzipFilesTask = null;
        stopWebServer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // region MYTPanoramaFragment.FragmentListener
    @Override
    @NonNull
    public MYTTourStop getTourStop() {
        return mTourStop;
    }

    @Override
    @NonNull
    public String getUrl() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();

        String ip = Formatter.formatIpAddress(ipAddress);
        // Always points at localhost on the server's fixed PORT, with a trailing slash for the
        // root path.
        String url = "http://localhost:" + MYTPanoramaWebServer.PORT + "/";

        return url;
    }

    @Override
    public boolean isServerReady() {
        // Both conditions must hold, so this is false while the unzip task is still running or if
        // the server failed to start.
        return isWebServerRunning() && mWebServer.isPanoramaUnzipped();
    }
    // endregion

    // region Helper methods
    private void showLoadingView() {
        hideLoadingView();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.downloading));
        // Not cancelable, so the user cannot dismiss the dialog while unzipping runs.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideLoadingView() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    private void notifyFragmentPanoramaUnzipped() {
        // Does nothing if R.id.fragment holds no fragment or holds one of another type.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment instanceof MYTPanoramaFragment) {
            ((MYTPanoramaFragment) fragment).onPanoramaUnzipped();
        }
    }
    //endregion

    // region Web server methods
    private void startWebServer() {
        // Any previous server is stopped before the reference is replaced, so two servers never
        // compete for PORT from this activity.
        stopWebServer();
        mWebServer = new MYTPanoramaWebServer(mTourStop);
        try {
            mWebServer.start();
        } catch (IOException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    private void stopWebServer() {
        if (mWebServer != null) {
            mWebServer.stop();
        }
    }

    private boolean isWebServerRunning() {
        return mWebServer != null && mWebServer.isAlive();
    }
    // endregion

    // region Async task for unzipping
    private class UnzipFilesTask extends AsyncTask<Boolean, Void, Boolean> {

        @NonNull
        private final Context mContext;

        /**
         * The task keeps its own server reference, so it works on the server it was created with
         * even if the activity's field is later replaced.
         */
        @NonNull
        private final MYTPanoramaWebServer mWebServer;

        public UnzipFilesTask(@NonNull Context context, @NonNull MYTPanoramaWebServer webServer) {
            mContext = context;
            mWebServer = webServer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingView();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Runs on a worker thread; the returned Boolean says whether unzipping succeeded.
            return mWebServer.unzipPanorama();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideLoadingView();
            // The null check guards the unboxing; the fragment is notified only on a true result,
            // while the dialog is hidden either way.
            if (result != null && result) {
                notifyFragmentPanoramaUnzipped();
            }
        }
    }
    //endregion
}
