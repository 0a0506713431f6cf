// Stand-in for Google Play services' Geofence (com.google.android.gms.location), which no registry serves for the
// support-library era this code is built on: a circle, the transitions to report and how long it lives.
// Built geofences are Parcelable, so GeofencingEvent can carry them in an Intent.
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike Play services, this stub's Geofence has no GEOFENCE_TRANSITION_DWELL and its Builder has
 * no setLoiteringDelay or setNotificationResponsiveness, so only enter and exit transitions can be
 * asked for.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private boolean mHasRegion;
        private long mExpirationDuration;
        private boolean mHasExpiration;
        private int mTransitionTypes;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radiusMeters;
            mHasRegion = true;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            mHasExpiration = true;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (mRequestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (!mHasRegion || mRadius <= 0) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (!mHasExpiration) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            if (mTransitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            long expiresAt = mExpirationDuration < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + mExpirationDuration;
            return new Circle(mRequestId, mLatitude, mLongitude, mRadius, expiresAt, mTransitionTypes);
        }
    }

    /** The geofence that Builder builds; GeofencingClient reads its region. */
    final class Circle implements Geofence, Parcelable {
        final String mRequestId;
        final double mLatitude;
        final double mLongitude;
        final float mRadius;
        final long mExpiresAt;
        final int mTransitionTypes;

        Circle(String requestId, double latitude, double longitude, float radius, long expiresAt, int transitionTypes) {
            mRequestId = requestId;
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            mExpiresAt = expiresAt;
            mTransitionTypes = transitionTypes;
        }

        @Override
        public String getRequestId() {
            return mRequestId;
        }

        @Override
        public String toString() {
            return "Geofence[" + mRequestId + " " + mLatitude + "," + mLongitude + " r=" + mRadius + "m transitions=" + mTransitionTypes + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mRequestId);
            out.writeDouble(mLatitude);
            out.writeDouble(mLongitude);
            out.writeFloat(mRadius);
            out.writeLong(mExpiresAt);
            out.writeInt(mTransitionTypes);
        }

        public static final Parcelable.Creator<Circle> CREATOR = new Parcelable.Creator<Circle>() {
            @Override
            public Circle createFromParcel(Parcel in) {
                return new Circle(in.readString(), in.readDouble(), in.readDouble(), in.readFloat(), in.readLong(), in.readInt());
            }

            @Override
            public Circle[] newArray(int size) {
                return new Circle[size];
            }
        };
    }
}
