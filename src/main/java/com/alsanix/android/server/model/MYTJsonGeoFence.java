/*
 * Maps a server geofence record onto MYTGeoFence through Jackson and can be passed between Android
 * components as a Parcelable. Coordinates arrive as strings and are parsed to double on each read,
 * with a fallback to 0 when parsing fails. Every beacon and altitude getter returns null, and each
 * state flag is false, so this type always describes a plain, untriggered geographic fence. Parcel
 * writing and the Parcel constructor must handle the seven fields in the same order.
 */
package com.alsanix.android.server.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

public class MYTJsonGeoFence implements MYTGeoFence {

    private static final long serialVersionUID = -5938050975426615351L;

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("title")
    private String title;

    @JsonProperty("body")
    private String body;

    /**
     * The JSON key "alert_message" feeds the value returned as notification text.
     */
    @JsonProperty("alert_message")
    private String notificationText;

    /**
     * Latitude and longitude are stored as strings exactly as received, and kept that way in the
     * Parcel too.
     */
    @JsonProperty("latitude")
    private String latitude;

    @JsonProperty("longitude")
    private String longitude;

    @JsonProperty("radius")
    private Integer radius;


    @NonNull
    @Override
    public Integer getUniqueId() {
        return id;
    }

    @NonNull
    @Override
    public String getTitle() {
        return title;
    }

    @NonNull
    @Override
    public String getGeofenceBody() {
        return body;
    }

    @NonNull
    @Override
    public String getNotificationText() {
        return notificationText;
    }

    /**
     * Beacon identifiers have no source in this JSON, so each beacon getter returns null.
     */
    @Override
    @Nullable
    public String getBeaconAttributes() {
        return null;
    }

    @Override
    @Nullable
    public Integer getBeaconMajor() {
        return null;
    }

    @Override
    @Nullable
    public Integer getBeaconMinor() {
        return null;
    }

    @Override
    @Nullable
    public String getBeaconUuid() {
        return null;
    }

    @Override
    public double getGeofenceLatitude() {
        double value = 0;
        try {
            // Example: "48.85" gives 48.85, while "n/a" throws NumberFormatException and yields 0
            // after being reported. A 0 result is therefore ambiguous with a real zero coordinate.
            value = Double.parseDouble(latitude);
        } catch ( NumberFormatException e ) {
            // Falls back to 0 when the value can't be parsed
            e.printStackTrace();
            MYTRaygunUtil.sendException( e );
        }
        return value;
    }

    @Override
    public double getGeofenceLongitude() {
        double value = 0;
        try {
            value = Double.parseDouble(longitude);
        } catch ( NumberFormatException e ) {
            // Falls back to 0 when the value can't be parsed
            e.printStackTrace();
            MYTRaygunUtil.sendException( e );
        }
        return value;
    }

    @NonNull
    @Override
    public Integer getGeofenceRadius() {
        return radius;
    }

    @Nullable
    @Override
    public Integer getGeofenceMinAltitude() {
        return null;
    }

    @Nullable
    @Override
    public Integer getGeofenceMaxAltitude() {
        return null;
    }

    /**
     * Fixed flags: this type never marks itself as a tour fence, a beacon or triggered.
     */
    @Override
    public boolean isTourGeofence() {
        return false;
    }

    @Override
    public boolean isBeacon() {
        return false;
    }

    @Override
    public boolean isTriggered() {
        return false;
    }


    /**
     * An explicit no-argument constructor is needed because declaring the Parcel constructor
     * removes Java's implicit default, and Jackson creates instances through this one.
     */
    public MYTJsonGeoFence() { }



    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue is used for the Integer fields so a null id or radius survives the round trip;
     * writeString accepts null strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString( this.notificationText );
        dest.writeString( this.latitude );
        dest.writeString( this.longitude );
        dest.writeValue(this.radius);
    }

    protected MYTJsonGeoFence(Parcel in) {
        // Reads must follow the exact order of writeToParcel (id, title, body, notification text,
        // latitude, longitude, radius); swapping two would silently mix up fields.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.title = in.readString();
        this.body = in.readString();
        this.notificationText = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.radius = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android requires a static CREATOR field to rebuild Parcelable objects. It delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<MYTJsonGeoFence> CREATOR = new Parcelable.Creator<MYTJsonGeoFence>() {
        @Override
        public MYTJsonGeoFence createFromParcel(Parcel source) {
            return new MYTJsonGeoFence(source);
        }

        @Override
        public MYTJsonGeoFence[] newArray(int size) {
            return new MYTJsonGeoFence[size];
        }
    };

}
