/*
 * Obtains one device location through the fused location provider of Google Play Services and
 * delivers it through callbacks. execute reads the request priority and last-location mode from
 * the input bundle, checks location permissions and starts a client connection, then returns at
 * once. onConnected either answers from the cached last location or requests updates, bounded by a
 * ticker. Every fix that passes the reported-accuracy limit goes to onLocationRetrieved, the best
 * so far is kept in mBestLocation, and terminate releases the client, stops the ticker and hands
 * mBestLocation to onTerminate. SynchronousJob runs a nested subclass and blocks until that
 * hand-off so it can return the location directly.
 */
package nz.co.meldavia.playservices.android.background.job;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Subclasses supply onLocationRetrieved for interim fixes and onTerminate for the final one; the
 * job is its own connection listener, so its fields carry state between execute, the client
 * callbacks and terminate.
 */
public abstract class JSAGetUserFuseLocationJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Void> implements GooglePlayServicesClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Bundle key for an int LocationRequest priority; when absent the balanced-power default below
     * is used.
     */
    public static final String LOCATION_PRIORITY = "location_request_type";
    protected int mLocationRequestPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    /**
     * Bundle key holding a LastLocationMode name as a string, parsed with valueOf in execute.
     */
    public static final String GET_LAST_LOCATION = "get_last_location";
    protected LastLocationMode mLastLocationMode = LastLocationMode.DISABLED;

    /**
     * How onConnected treats the cached last location: DISABLED uses it only if accurate and
     * recent, LAST_LOCATION_OR_NULL returns it immediately even when it is null, and
     * LAST_LOCATION_OR_POLL returns it immediately when present and otherwise polls for updates.
     */
    public static enum LastLocationMode {
        DISABLED, LAST_LOCATION_OR_NULL, LAST_LOCATION_OR_POLL
    }

    /**
     * A null default for these optional request settings means the matching LocationRequest setter
     * is not called, so the request keeps its own default.
     */
    protected static final Float SMALLEST_DISPLACEMENT = null;
    protected Float mSmallestDisplacement = SMALLEST_DISPLACEMENT;

    protected static final Long FASTEST_INTERVAL = null;
    protected Long mFastestUpdateInterval = FASTEST_INTERVAL;

    protected static final Long UPDATE_INTERVAL = null;
    protected Long mUpdateInterval = UPDATE_INTERVAL;

    protected static final Integer NUMBER_UPDATES = null;
    protected Integer mNumberUpdates = NUMBER_UPDATES;

    protected static final long EXPIRATION_DURATION = 1000 * 60 * 60 * 24; // 60s * 60m * 24h = 24 hours
    /**
     * Durations are in milliseconds: a 120,000 ms search limit, and 300,000 ms as the age beyond
     * which a cached fix is no longer recent.
     */
    protected static final long MAX_SEARCH_DURATION = 2 * 60 * 1000;
    protected static final long REFRESH_DURATION = 5 * 60 * 1000;
    /**
     * Accuracy limits in meters, compared against Location.getAccuracy: fixes worse than 1024 are
     * ignored, and a fix within 256 is good enough to finish the search.
     */
    protected static final long MAX_REPORTED_ACCURACY = 1024;
    protected static final long MAX_ACCEPTED_ACCURACY = 256;

    protected long mMaxSearchDuration = MAX_SEARCH_DURATION; // 2 minutes
    protected long mRefreshDuration = REFRESH_DURATION; // 5 minutes
    protected long mExpirationDuration = EXPIRATION_DURATION; // 24 hours

    protected long mMaxReportedAccuracy = MAX_REPORTED_ACCURACY;
    protected long mMaxAcceptedAccuracy = MAX_ACCEPTED_ACCURACY;

    /**
     * Best fix so far; it is what onTerminate receives and what SynchronousJob returns, and it may
     * stay null.
     */
    protected Location mBestLocation;


    protected Context mContext;
    protected Handler mUiThreadHandler;
    /**
     * Optional stop signal, checked on connection and on each update so a stopped job shuts down
     * instead of reporting.
     */
    private JSAStoppableProcess mStoppable;
    private GoogleApiClient mGoogleApiClient;
    protected LocationListener mListener;
    protected JSATickerRunnable mTickerRunnable;

    /**
     * true maps to LAST_LOCATION_OR_NULL and false to DISABLED.
     */
    public static Bundle buildBundle(boolean isRequired) {
        LastLocationMode mode = (isRequired) ? LastLocationMode.LAST_LOCATION_OR_NULL : LastLocationMode.DISABLED;
        return buildBundle(mode);
    }

    public static Bundle buildBundle(LastLocationMode mode) {
        if (mode == null) {
            // Null is rejected because mode.name() is stored and later parsed back in execute.
            throw new IllegalArgumentException();
        }
        Bundle bundle = new Bundle();
        bundle.putString(GET_LAST_LOCATION, mode.name());
        return bundle;
    }

    /**
     * Each buildBundle overload creates a bundle with a single key, so no bundle from these
     * helpers sets both priority and mode.
     */
    public static Bundle buildBundle(int locationRequestPriority) {
        Bundle bundle = new Bundle();
        bundle.putInt(LOCATION_PRIORITY, locationRequestPriority);
        return bundle;
    }

    @Override
    public Void execute(@NonNull Context context, @Nullable Bundle input, @NonNull Handler uiThreadHandler, @Nullable final JSAStoppableProcess stoppable) throws Exception {

        mContext = context;
        mStoppable = stoppable;
        mUiThreadHandler = uiThreadHandler;

        if (input != null && input.containsKey(LOCATION_PRIORITY)) {
            mLocationRequestPriority = input.getInt(LOCATION_PRIORITY);
        }
        if (input != null && input.containsKey(GET_LAST_LOCATION)) {
            // valueOf throws IllegalArgumentException for a name that is not a LastLocationMode
            // constant.
            mLastLocationMode = LastLocationMode.valueOf(input.getString(GET_LAST_LOCATION));
        }

        boolean isFineLocationGranted = mContext.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean isCoarseLocationGranted = mContext.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough; with neither the job fails before any client is built.
        if (!isFineLocationGranted && !isCoarseLocationGranted) {
            throw new Exception("No location permissions");
        }

        mGoogleApiClient = (new GoogleApiClient.Builder(context))
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // connect returns right away; the work continues in onConnected or onConnectionFailed,
        // which is why execute returns null with no location.
        mGoogleApiClient.connect();

        return null;
    }

    protected abstract void onLocationRetrieved(Location location);

    @Override
    public void onConnected(Bundle bundle) {
        JSALogUtil.i("Location Client: Connected");

        // A job stopped while connecting is shut down without reading any location.
        if (mStoppable != null && mStoppable.isStopped()) {
            terminate();
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();

        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        boolean hasLocation = lastLocation != null;

        // Accurate means within mMaxAcceptedAccuracy meters, and recent means younger than
        // mRefreshDuration, measured from the fix timestamp to the current wall-clock time.
        boolean isLastLocationValid = hasLocation && lastLocation.getAccuracy() <= mMaxAcceptedAccuracy;
        boolean isLastLocationRecent = hasLocation && currentTimeMillis - lastLocation.getTime() < mRefreshDuration;

        boolean isContinueToPollOrNull = mLastLocationMode == LastLocationMode.LAST_LOCATION_OR_POLL && hasLocation;
        boolean isReturnNullOrLast = mLastLocationMode == LastLocationMode.LAST_LOCATION_OR_NULL;

        // Example: with mode DISABLED, a cached fix of 100 m taken 2 minutes ago is accurate and
        // recent, so it is delivered and the job ends without polling. Under LAST_LOCATION_OR_NULL
        // this branch runs even with no cached fix, so onLocationRetrieved and onTerminate receive
        // null.
        if ((isLastLocationValid && isLastLocationRecent) || isReturnNullOrLast || isContinueToPollOrNull) {
            mBestLocation = lastLocation;
            onLocationRetrieved(mBestLocation);
            terminate();

            return;
        } else if (hasLocation && lastLocation.getAccuracy() <= mMaxReportedAccuracy && currentTimeMillis - lastLocation.getTime() < mExpirationDuration) {
            onLocationRetrieved(lastLocation);
            mBestLocation = lastLocation;
        }

        // Handler for the search time limit; the base version binds to the looper of the thread
        // running this callback.
        Handler runnableHandler = getLocationServiceHandler(mUiThreadHandler);

        // After mMaxSearchDuration the search ends with whatever mBestLocation holds.
        mTickerRunnable = new JSATickerRunnable(runnableHandler, mMaxSearchDuration) {
            @Override
            public void tick() {
                mTickerRunnable.stop();
                terminate();
            }
        };

        mListener = new LocationListener();
        LocationRequest locationRequest = LocationRequest.create();
        // The request expires after the same duration as the ticker, so updates also stop on the
        // provider side.
        locationRequest.setExpirationDuration(mMaxSearchDuration);
        locationRequest.setPriority(mLocationRequestPriority);
        if (mSmallestDisplacement != null) {
            locationRequest.setSmallestDisplacement(mSmallestDisplacement);
        }
        if (mFastestUpdateInterval != null) {
            locationRequest.setFastestInterval(mFastestUpdateInterval);
        }
        if (mUpdateInterval != null) {
            locationRequest.setInterval(mUpdateInterval);
        }
        if (mNumberUpdates != null) {
            locationRequest.setNumUpdates(mNumberUpdates);
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, locationRequest, mListener);

        // The ticker starts only after updates are requested; the early-return branch above never
        // creates one.
        mTickerRunnable.start();
    }

    /**
     * Subclasses may override this to pick the looper; new Handler() uses the current thread's
     * looper and throws if that thread has none.
     */
    protected Handler getLocationServiceHandler(Handler uiHandler) {
        return new Handler();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; the job keeps its state and does not terminate on suspension.
        JSALogUtil.i("Location Client: Disconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        JSALogUtil.i("Location Client: Connection Failed. Check the device has Google Play Services installed.");
        // Ends the job without any location attempt, so onTerminate receives whatever
        // mBestLocation holds, which this path never sets.
        terminate();
    }

    protected class LocationListener implements com.google.android.gms.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (mStoppable != null && mStoppable.isStopped()) {
                terminate();
                return;
            }
            // Fixes worse than mMaxReportedAccuracy are dropped silently and never become
            // mBestLocation.
            if (location.getAccuracy() > mMaxReportedAccuracy) {
                return;
            }
            // Each usable fix is reported before deciding whether to stop, so the final fix
            // reaches onLocationRetrieved as well as onTerminate.
            JSAGetUserFuseLocationJob.this.onLocationRetrieved(location);

            mBestLocation = JSALocationUtil.betterLocation(mBestLocation, location);
            // A fix above 256 m and up to 1024 m is kept as a candidate and the search goes on;
            // one within 256 m ends it.
            if (location.getAccuracy() > mMaxAcceptedAccuracy) {
                return;
            }
            terminate();
        }
    }

    /**
     * Blocking variant used by SynchronousJob: a 5,000 ms search limit, no interim callbacks, and
     * isRunning as the flag the waiting thread checks.
     */
    private static class SynchronousGetUserLocationJob extends JSAGetUserFuseLocationJob {
        private boolean isRunning;

        @Override
        public Void execute(@NonNull Context context, @Nullable Bundle input, @NonNull Handler handler, @Nullable JSAStoppableProcess stoppable) throws Exception {
            mMaxSearchDuration = 5000;
            isRunning = true;
            // The limit is set before super.execute so onConnected uses 5,000 ms for both the
            // ticker and the request expiration.
            return super.execute(context, input, handler, stoppable);
        }

        @Override
        protected synchronized void onTerminate(Location location) {
            isRunning = false;
            notify();
        }

        @Override
        protected void onLocationRetrieved(Location location) {
        }

        @Override
        protected Handler getLocationServiceHandler(Handler uiHandler) {
            // The ticker runs on the handler passed into execute rather than on a new handler
            // bound to the callback thread.
            return uiHandler;
        }
    }

    /**
     * Runs the location search and returns its best fix as the job result, blocking the calling
     * thread until terminate reaches onTerminate.
     */
    public static class SynchronousJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Location> {

        @Override
        public Location execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppable) throws Exception {
            SynchronousGetUserLocationJob instance = new SynchronousGetUserLocationJob();
            // The inner job receives this job's terminator, so terminate calls it from inside the
            // search as well.
            instance.setJobTerminator(getJobTerminator());
            JSABackgroundJob.Helper.execute(instance, context, bundle, uiThreadHandler, stoppable,true);
            synchronized (instance) {
                // Looping on isRunning rather than waiting once covers spurious wakeups; an
                // interrupt is logged and the wait resumes.
                while (instance.isRunning) {
                    try {
                        instance.wait();
                    } catch (InterruptedException e) {
                        JSALogUtil.e("error waiting on get user location job", e);
                    }
                }
            }
            // The terminator is called again here after the wait, in addition to the call made
            // inside terminate.
            if (instance.getJobTerminator() != null) {
                instance.getJobTerminator().terminate();
            }
            // Null when no usable fix arrived within 5 seconds or a null last location was
            // returned.
            return instance.mBestLocation;
        }
    }

    /**
     * Updates are removed while the client is still connected, because removal is skipped once it
     * has disconnected. There is no once-only guard, so every call reaches onTerminate and the job
     * terminator again.
     */
    private void terminate() {
        if (mListener != null && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, mListener);
        }

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        if (mTickerRunnable != null) {
            mTickerRunnable.stop();
        }

        // onTerminate is skipped when the process was stopped, so callers are not notified after
        // cancellation; the synchronous job is still notified so its waiting thread wakes.
        if (mStoppable == null || !mStoppable.isStopped() || this instanceof SynchronousGetUserLocationJob) {
            onTerminate(mBestLocation);
        }

        JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator jobTerminator = getJobTerminator();
        if (jobTerminator != null) {
            jobTerminator.terminate();
        }
    }

    protected abstract void onTerminate(@Nullable Location bestLocation);

    @Override
    public Void handleException(Context context, Bundle input, Exception e, Handler handler) {
        // Failures are routed through terminate, so the client is released and onTerminate and the
        // terminator still run.
        e.printStackTrace();
        terminate();
        return null;
    }
}
