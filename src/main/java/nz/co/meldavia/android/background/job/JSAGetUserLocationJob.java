/*
 * Finds the device's location for a background job. It first tries the last known GPS and network
 * fixes, and if none is accurate and recent enough it listens for live updates until a fix is
 * accurate enough or a ticker ends the search. The job state fields are shared between execute,
 * the ticker callback, the listener and handleException. Each exit path removes the listener if
 * one is registered, calls onTerminate with the best fix kept so far, then fires the job
 * terminator when one is set. Subclasses receive every usable fix through onLocationRetrieved, and
 * SynchronousJob wraps a private subclass so a caller can block until the search ends and get the
 * best location back.
 */
package nz.co.meldavia.android.background.job;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public abstract class JSAGetUserLocationJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Void>
{
    /**
     * Limits which providers are used; a value can only turn off a permission the app actually
     * holds, never grant one.
     */
    public static enum LocationConfig
    {
        FINE_ONLY,
        COARSE_ONLY,
        FINE_AND_COARSE;
    }

    /**
     * Bundle key under which buildBundle stores the LocationConfig; execute only honours it when
     * the stored value really is a LocationConfig.
     */
    public static final String LOCATION_CONFIG = "location_config";

    /**
     * Durations are in milliseconds: 120000 caps the live search, a cached fix younger than 300000
     * ends the job at once, and one younger than 86400000 is still reported.
     */
    protected static final long MAX_SEARCH_DURATION = 1000 * 60 * 2; // 2 mins
    protected static final long REFRESH_DURATION = 1000 * 60 * 5; // 5 mins
    protected static final long EXPIRATION_DURATION = 1000 * 60 * 60 * 24; // 24 hours
    /**
     * Accuracy limits in metres, as returned by Location.getAccuracy: fixes worse than 1024 are
     * ignored, and fixes at or under 256 end the search.
     */
    protected static final long MAX_REPORTED_ACCURACY = 1024;
    protected static final long MAX_ACCEPTED_ACCURACY = 256;

    public static Bundle buildBundle(LocationConfig locationConfig)
    {
        Bundle requestInfo = new Bundle();
        requestInfo.putSerializable(LOCATION_CONFIG, locationConfig);

        return requestInfo;
    }

    /**
     * Set up by execute and read later by the ticker, the listener and handleException, so they
     * hold per-run state.
     */
    protected JSATickerRunnable mTickerRunnable;
    protected LocationListener mListener;
    protected Location mBestLocation;

    /**
     * Instance copies of the defaults, so a subclass can tune them before calling execute, as
     * SynchronousGetUserLocationJob does for the search time.
     */
    protected long mMaxSearchDuration = MAX_SEARCH_DURATION;
    protected long mRefreshDuration = REFRESH_DURATION;
    protected long mExpirationDuration = EXPIRATION_DURATION;

    protected long mMaxReportedAccuracy = MAX_REPORTED_ACCURACY;
    protected long mMaxAcceptedAccuracy = MAX_ACCEPTED_ACCURACY;

    @Override
    public Void execute(final Context context, Bundle requestInfo, Handler handler) throws Exception
    {
        final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();

        // Permissions are checked against the package first; the config below can only clear these
        // flags.
        boolean accessFinePermission = context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean accessCoarsePermission = context.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        if (requestInfo != null && requestInfo.containsKey(LOCATION_CONFIG) && (requestInfo.get(LOCATION_CONFIG) instanceof LocationConfig))
        {
            switch ((LocationConfig)requestInfo.getSerializable(LOCATION_CONFIG))
            {
                case COARSE_ONLY:
                    accessFinePermission = false;

                    break;

                case FINE_ONLY:
                    accessCoarsePermission = false;

                    break;

                default:
                    break;
            }
        }

        // Reached when the app holds neither permission, or when the config excludes the only one
        // it holds, e.g. FINE_ONLY with just coarse granted.
        if (!accessFinePermission && !accessCoarsePermission)
        {
            throw new Exception("No location permissions");
        }

        // getLastKnownLocation may return null, so the list can hold null entries; its size is 1
        // or 2 here because at least one flag is set.
        List<Location> locationList = new ArrayList<>();
        if (accessFinePermission)
        {
            locationList.add(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
        if (accessCoarsePermission)
        {
            locationList.add(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }

        Location lastLocation = null;
        switch (locationList.size())
        {
        case 1:
            lastLocation = locationList.get(0);
            break;

        // With both providers, the pick is left to JSALocationUtil.betterLocation.
        case 2:
            lastLocation = JSALocationUtil.betterLocation(locationList.get(0), locationList.get(1));
            break;
        }

        // Fast path: a cached fix within 256 m and under five minutes old is final. It is reported
        // and handed to onTerminate, and the job ends without registering any listener.
        if (lastLocation != null && lastLocation.getAccuracy() <= mMaxAcceptedAccuracy && (now - lastLocation.getTime()) < mRefreshDuration)
        {
            onLocationRetrieved(lastLocation);
            onTerminate(lastLocation);

            if (getJobTerminator() != null)
            {
                getJobTerminator().terminate();
            }

            return null;
        }

        // Otherwise a looser cached fix is reported and kept as the starting best, so onTerminate
        // still has a result if no live fix arrives. Example: a fix at 300 m that is 10 minutes
        // old fails the check above (300 > 256) but passes this one (300 <= 1024, 10 min < 24 h).
        if (lastLocation != null && lastLocation.getAccuracy() <= mMaxReportedAccuracy && (now - lastLocation.getTime()) < mExpirationDuration)
        {
            onLocationRetrieved(lastLocation);

            mBestLocation = lastLocation;
        }

        // Both the ticker and the location callbacks run on this handler's looper.
        final Handler locationServiceHandler = getLocationServiceHandler(handler);

        // The ticker fires once mMaxSearchDuration has passed; its tick ends the search with
        // whatever best fix has been collected, which may be null.
        mTickerRunnable = new JSATickerRunnable(locationServiceHandler, mMaxSearchDuration)
                                {
                                    @Override
                                    public void tick()
                                    {
                                        mTickerRunnable.stop();

                                        ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mListener);

                                        onTerminate(mBestLocation);

                                        if (getJobTerminator() != null)
                                        {
                                            getJobTerminator().terminate();
                                        }
                                    }
                                };

        // Created after the ticker but before it starts, since tick reads the mListener field only
        // when it fires.
        mListener = new LocationListener(context);

        if (accessCoarsePermission)
        {
            // A zero minimum time and distance ask for every update; both providers feed the same
            // listener.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mListener, locationServiceHandler.getLooper());
        }

        if (accessFinePermission)
        {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mListener, locationServiceHandler.getLooper());
        }

        // Started last, so the timeout only counts once the listeners are registered.
        mTickerRunnable.start();

        return null;
    }

    /**
     * Null until a cached or live fix has been accepted.
     */
    public Location getBestLocation()
    {
        return mBestLocation;
    }

    protected abstract void onTerminate(Location bestLocation);

    protected abstract void onLocationRetrieved(Location location);

    /**
     * The no-argument Handler binds to the looper of the thread calling execute, so that thread
     * needs a Looper; the handler argument is ignored here but used by the synchronous subclass.
     */
    protected Handler getLocationServiceHandler(Handler handler)
    {
        return new Handler();
    }

    /**
     * Mirrors the other exits: stop updates if listening had begun, then report the best fix and
     * end the job.
     */
    @Override
    public Void handleException(Context context, Bundle requestInfo, Exception exception, Handler handler)
    {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        if (mListener != null)
        {
            locationManager.removeUpdates(mListener);
        }

        onTerminate(mBestLocation);

        if (getJobTerminator() != null)
        {
            getJobTerminator().terminate();
        }

        return null;
    }

    protected class LocationListener implements android.location.LocationListener
    {
        private Context mContext;

        private LocationListener(Context context)
        {
            mContext = context;
        }

        @Override
        public void onLocationChanged(Location location)
        {
            // Fixes worse than 1024 m are dropped without being reported.
            if (location.getAccuracy() > mMaxReportedAccuracy)
            {
                return;
            }

            onLocationRetrieved(location);

            // The best fix is updated for every reported fix, even one that does not end the
            // search; mBestLocation may still be null on the first call.
            mBestLocation = JSALocationUtil.betterLocation(mBestLocation, location);

            // Example: a 500 m fix is reported and kept but listening continues; a later 100 m fix
            // gets past this check and ends the search.
            if (location.getAccuracy() > mMaxAcceptedAccuracy)
            {
                return;
            }

            ((LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mListener);

            onTerminate(mBestLocation);

            if (getJobTerminator() != null)
            {
                getJobTerminator().terminate();
            }

            // Stopping the ticker keeps tick from calling onTerminate a second time.
            mTickerRunnable.stop();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    }

    /**
     * Blocking variant: onTerminate clears mIsRunning and wakes the thread waiting on this
     * object's monitor in SynchronousJob.
     */
    private static class SynchronousGetUserLocationJob extends JSAGetUserLocationJob
    {
        private boolean mIsRunning;

        @Override
        protected void onLocationRetrieved(Location location)
        {
        }

        @Override
        protected synchronized void onTerminate(Location bestLocation)
        {
            mIsRunning = false;

            notify();
        }

        @Override
        public Void execute(Context context, Bundle requestInfo, Handler handler) throws Exception
        {
            // The search is capped at 5000 ms because a caller is blocked waiting for it.
            mMaxSearchDuration = 1000 * 5; // 5 secs

            // Set before super.execute so the waiting loop sees the job as running; a fast-path
            // result inside execute clears it again through onTerminate.
            mIsRunning = true;

            return super.execute(context, requestInfo, handler);
        }

        @Override
        protected Handler getLocationServiceHandler(Handler handler)
        {
            return handler;
        }
    }

    /**
     * Runs the blocking variant through JSABackgroundJob.Helper.execute, waits for it to finish,
     * and returns its best location, which may be null.
     */
    public static class SynchronousJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Location>
    {
        @Override
        public Location execute(Context context, Bundle requestInfo, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception
        {
            SynchronousGetUserLocationJob job = new SynchronousGetUserLocationJob();
            // Shares this job's terminator, so the inner job's exit paths signal the same
            // terminator.
            job.setJobTerminator(getJobTerminator());

            JSABackgroundJob.Helper.execute(job, context, requestInfo, handler, stoppableProcess, true);

            // Checking mIsRunning while holding the job's monitor means a notify sent before wait
            // is not lost, and the loop guards against spurious wake-ups.
            synchronized(job)
            {
                while (job.mIsRunning)
                {
                    try
                    {
                        job.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is only logged; the loop keeps waiting until the inner job
                        // finishes.
                        JSALogUtil.e("error waiting on get user location job", e);
                    }
                }
            }

            if (job.getJobTerminator() != null)
            {
                job.getJobTerminator().terminate();
            }

            return job.getBestLocation();
        }
    }
}
