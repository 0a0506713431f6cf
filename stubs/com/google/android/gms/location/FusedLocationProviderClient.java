// Stand-in for Google Play services' fused location provider (com.google.android.gms.location), which no registry
// serves for the support-library era this code is built on. It fuses nothing itself: it hands each request on to
// the application context's LocationManager (every provider but "passive", or only "passive" for
// PRIORITY_NO_POWER), so a test can feed fixes through Robolectric's ShadowLocationManager. Requests are kept
// process-wide by callback, as Play services keeps them, so a callback can be removed through another client.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final Map<Object, Registration> sRegistrations = new HashMap<>();

    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext();
        mLocationManager = (LocationManager) (app != null ? app : context).getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The task is already complete here, unlike Play services, where it completes later.
     */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(lastLocation());
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        request(callback, request, callback, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        remove(callback);
        return Tasks.forResult(null);
    }

    /** The newest last known fix of all enabled providers, or null. */
    Location lastLocation() {
        Location best = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /** Registers callback under key, replacing an earlier request under the same key. */
    void request(Object key, LocationRequest request, LocationCallback callback, Looper looper) {
        remove(key);
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        Registration registration = new Registration(key, request, callback);
        synchronized (sRegistrations) {
            // Requests made through another application's location manager ended with it.
            for (java.util.Iterator<Registration> i = sRegistrations.values().iterator(); i.hasNext(); ) {
                if (i.next().mLocationManager != mLocationManager) {
                    i.remove();
                }
            }
            sRegistrations.put(key, registration);
        }
        // Every priority other than PRIORITY_NO_POWER is handled the same way here, unlike Play
        // services, which picks providers by priority.
        for (String provider : mLocationManager.getAllProviders()) {
            boolean isPassive = LocationManager.PASSIVE_PROVIDER.equals(provider);
            if (isPassive == (request.getPriority() == LocationRequest.PRIORITY_NO_POWER)) {
                // The fastest interval is used as the minimum time and the request's interval is
                // ignored, unlike Play services.
                mLocationManager.requestLocationUpdates(provider, request.getFastestInterval(), request.getSmallestDisplacement(), registration, looper);
            }
        }
    }

    void remove(Object key) {
        Registration registration;
        synchronized (sRegistrations) {
            registration = sRegistrations.remove(key);
        }
        if (registration != null) {
            registration.mLocationManager.removeUpdates(registration);
        }
    }

    private class Registration implements android.location.LocationListener {
        private final LocationManager mLocationManager = FusedLocationProviderClient.this.mLocationManager;
        private final Object mKey;
        private final LocationCallback mCallback;
        private final int mNumUpdates;
        private final long mExpiresAt;
        private int mDelivered;

        Registration(Object key, LocationRequest request, LocationCallback callback) {
            mKey = key;
            mCallback = callback;
            mNumUpdates = request.getNumUpdates();
            long now = SystemClock.elapsedRealtime();
            mExpiresAt = request.getExpirationDuration() > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + request.getExpirationDuration();
        }

        @Override
        public void onLocationChanged(Location location) {
            // A fix already queued when the request was removed is not delivered.
            synchronized (sRegistrations) {
                if (sRegistrations.get(mKey) != this) {
                    return;
                }
            }
            if (SystemClock.elapsedRealtime() > mExpiresAt) {
                remove(mKey);
                return;
            }
            mDelivered++;
            if (mDelivered >= mNumUpdates) {
                remove(mKey);
            }
            mCallback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }
    }
}
