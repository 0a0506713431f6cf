/*
 * Describes a geofence or beacon region that can travel in a Parcel or be Java-serialized, since
 * it extends both Parcelable and Serializable. Centre coordinates are primitive doubles and the
 * radius is a non-null Integer, while the three beacon values, the beacon attributes and both
 * altitude bounds are nullable.
 */
package com.alsanix.android.data;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

public interface MYTGeoFence extends Parcelable, Serializable {

    public boolean isTriggered();

    public @Nullable String getBeaconAttributes();

    /**
     * Major, minor and UUID are each nullable, so a fence may carry any subset of them.
     */
    public @Nullable Integer getBeaconMajor();

    public @Nullable Integer getBeaconMinor();

    public @Nullable String getBeaconUuid();

    public @NonNull Integer getUniqueId();

    public boolean isBeacon();

    public boolean isTourGeofence();

    public @NonNull String getTitle();

    public @NonNull String getGeofenceBody();

    public @NonNull String getNotificationText();

    public double getGeofenceLatitude();

    public double getGeofenceLongitude();

    public @Nullable Integer getGeofenceMinAltitude();

    public @Nullable Integer getGeofenceMaxAltitude();

    public @NonNull Integer getGeofenceRadius();

}
