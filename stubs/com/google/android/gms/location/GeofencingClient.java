// Stand-in for Google Play services' GeofencingClient (com.google.android.gms.location), which no registry serves
// for the support-library era this code is built on. Added geofences are kept in memory for the whole process, as
// Play services keeps them for the app. While any are kept, the client listens to Android's LocationManager (so a
// test can move the device with Robolectric's ShadowLocationManager) and, when a fix crosses a geofence, sends the
// geofence's PendingIntent with a GeofencingEvent fill-in Intent. When location is switched off, every PendingIntent
// gets a GEOFENCE_NOT_AVAILABLE event and the geofences are dropped, as Play services does. The geofences belong to
// one Application object: a new one (as each Robolectric test makes) starts with none. The "stand-in hook" member is
// not in the real API: it lets a test read the geofences kept.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofencingClient {

    private static final String TAG = "GeofencingClient";
    private static final int MAX_GEOFENCES = 100;
    private static final int MAX_PENDING_INTENTS = 5;

    /** A kept geofence; mInside is null until the first fix after it was added. */
    private static class Entry {
        final Geofence.Circle mGeofence;
        final PendingIntent mPendingIntent;
        final int mInitialTrigger;
        Boolean mInside;

        Entry(Geofence.Circle geofence, PendingIntent pendingIntent, int initialTrigger) {
            mGeofence = geofence;
            mPendingIntent = pendingIntent;
            mInitialTrigger = initialTrigger;
        }
    }

    private static final List<Entry> sEntries = new ArrayList<>();
    private static Context sContext;
    private static LocationManager sLocationManager;

    private static final android.location.LocationListener sListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            evaluate(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (!isLocationAvailable(sLocationManager)) {
                Set<PendingIntent> pendingIntents = new LinkedHashSet<>();
                synchronized (sEntries) {
                    for (Entry entry : sEntries) {
                        pendingIntents.add(entry.mPendingIntent);
                    }
                    sEntries.clear();
                }
                for (PendingIntent pendingIntent : pendingIntents) {
                    send(pendingIntent, GeofencingEvent.newErrorIntent(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
                }
                stopListeningIfEmpty();
            }
        }
    };

    private final Context mContext;

    GeofencingClient(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (!isLocationAvailable(locationManager)) {
            // Play services fails the task with an ApiException carrying this status code; here it
            // is a plain Exception whose message starts with the code, so callers cannot read a
            // status code from it.
            return Tasks.forException(new Exception(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE + ": location is off"));
        }
        synchronized (sEntries) {
            if (sContext != mContext) {
                if (sLocationManager != null) {
                    sLocationManager.removeUpdates(sListener);
                    sLocationManager = null;
                }
                sEntries.clear();
                sContext = mContext;
            }
            Set<String> newIds = new LinkedHashSet<>();
            for (Geofence geofence : request.getGeofences()) {
                newIds.add(geofence.getRequestId());
            }
            Set<PendingIntent> pendingIntents = new LinkedHashSet<>();
            pendingIntents.add(pendingIntent);
            int kept = 0;
            for (Entry entry : sEntries) {
                if (!newIds.contains(entry.mGeofence.mRequestId)) {
                    kept++;
                    pendingIntents.add(entry.mPendingIntent);
                }
            }
            if (kept + newIds.size() > MAX_GEOFENCES) {
                return Tasks.forException(new Exception(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES + ": too many geofences"));
            }
            if (pendingIntents.size() > MAX_PENDING_INTENTS) {
                return Tasks.forException(new Exception(GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS + ": too many PendingIntents"));
            }
            // A geofence added again under the same request id replaces the earlier one.
            removeWhere(null, newIds);
            for (Geofence geofence : request.getGeofences()) {
                sEntries.add(new Entry((Geofence.Circle) geofence, pendingIntent, request.getInitialTrigger()));
            }
            if (sLocationManager == null) {
                sLocationManager = locationManager;
                for (String provider : locationManager.getAllProviders()) {
                    if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                        locationManager.requestLocationUpdates(provider, 0, 0, sListener, Looper.getMainLooper());
                    }
                }
            }
        }
        // The device may already be inside a geofence; its last known fix answers that at once.
        Location last = new FusedLocationProviderClient(mContext).lastLocation();
        if (last != null) {
            evaluate(last);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        removeWhere(pendingIntent, null);
        stopListeningIfEmpty();
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        removeWhere(null, requestIds);
        stopListeningIfEmpty();
        return Tasks.forResult(null);
    }

    /** Stand-in hook: the request ids of the geofences kept, in the order added. */
    public List<String> getRequestIds() {
        List<String> requestIds = new ArrayList<>();
        synchronized (sEntries) {
            for (Entry entry : sContext == mContext ? sEntries : new ArrayList<Entry>()) {
                requestIds.add(entry.mGeofence.mRequestId);
            }
        }
        return requestIds;
    }

    private static void removeWhere(PendingIntent pendingIntent, java.util.Collection<String> requestIds) {
        synchronized (sEntries) {
            for (Iterator<Entry> it = sEntries.iterator(); it.hasNext(); ) {
                Entry entry = it.next();
                if ((pendingIntent != null && pendingIntent.equals(entry.mPendingIntent))
                        || (requestIds != null && requestIds.contains(entry.mGeofence.mRequestId))) {
                    it.remove();
                }
            }
        }
    }

    private static void stopListeningIfEmpty() {
        synchronized (sEntries) {
            if (sEntries.isEmpty() && sLocationManager != null) {
                sLocationManager.removeUpdates(sListener);
                sLocationManager = null;
            }
        }
    }

    private static boolean isLocationAvailable(LocationManager locationManager) {
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                return true;
            }
        }
        return false;
    }

    /** Finds the geofences that location enters or leaves and sends one event per PendingIntent and transition. */
    private static void evaluate(Location location) {
        Map<PendingIntent, List<Geofence>> entered = new LinkedHashMap<>();
        Map<PendingIntent, List<Geofence>> exited = new LinkedHashMap<>();
        float[] distance = new float[1];
        synchronized (sEntries) {
            for (Iterator<Entry> it = sEntries.iterator(); it.hasNext(); ) {
                Entry entry = it.next();
                Geofence.Circle geofence = entry.mGeofence;
                if (System.currentTimeMillis() > geofence.mExpiresAt) {
                    it.remove();
                    continue;
                }
                Location.distanceBetween(geofence.mLatitude, geofence.mLongitude, location.getLatitude(), location.getLongitude(), distance);
                boolean inside = distance[0] <= geofence.mRadius;
                Boolean wasInside = entry.mInside;
                entry.mInside = inside;
                // Only an initial enter trigger is honoured. A device outside a geofence when it
                // is added never gets an initial exit, and no dwell transition is ever sent,
                // though Play services can report both.
                boolean enter = inside && (wasInside == null ? (entry.mInitialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 : !wasInside);
                boolean exit = !inside && wasInside != null && wasInside;
                if (enter && (geofence.mTransitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    add(entered, entry.mPendingIntent, geofence);
                } else if (exit && (geofence.mTransitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    add(exited, entry.mPendingIntent, geofence);
                }
            }
        }
        for (Map.Entry<PendingIntent, List<Geofence>> e : entered.entrySet()) {
            send(e.getKey(), GeofencingEvent.newTransitionIntent(Geofence.GEOFENCE_TRANSITION_ENTER, e.getValue(), location));
        }
        for (Map.Entry<PendingIntent, List<Geofence>> e : exited.entrySet()) {
            send(e.getKey(), GeofencingEvent.newTransitionIntent(Geofence.GEOFENCE_TRANSITION_EXIT, e.getValue(), location));
        }
        stopListeningIfEmpty();
    }

    private static void add(Map<PendingIntent, List<Geofence>> map, PendingIntent pendingIntent, Geofence geofence) {
        List<Geofence> list = map.get(pendingIntent);
        if (list == null) {
            list = new ArrayList<>();
            map.put(pendingIntent, list);
        }
        list.add(geofence);
    }

    /** A cancelled PendingIntent loses its geofences. */
    private static void send(PendingIntent pendingIntent, android.content.Intent fillIn) {
        try {
            pendingIntent.send(sContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "PendingIntent cancelled, dropping its geofences", e);
            removeWhere(pendingIntent, null);
        }
    }
}
