/*
 * Stores one circular geofence as a row of GEOFENCE_TABLE through ORMLite, and carries it between
 * Android components as a Parcelable. It can be built from a server JSON geofence, from explicit
 * values, or by ORMLite through the no-argument constructor. Altitude and beacon values are always
 * null, and isBeacon and isTourGeofence are always false. Only the triggered flag changes after
 * construction: it starts false and is changed through the chaining setter.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.server.model.MYTJsonGeoFence;

@DatabaseTable(tableName = "GEOFENCE_TABLE")
public class MYTDbGeoFence implements MYTGeoFence, Parcelable
{
    private static final long serialVersionUID = 3186270751606208052L;
    public static final String ID_COLUMN = "_id";
    public static final String TITLE_COLUMN = "title";
    public static final String BODY_COLUMN = "body";
    public static final String NOTIFICATION_TEXT_COLUMN = "notification_text";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String RADIUS_COLUMN = "radius";
    public static final String TRIGGERED_COLUMN = "triggered";

    /**
     * The server's unique id is the primary key, so ORMLite does not generate one.
     */
    @DatabaseField(columnName = ID_COLUMN, id = true)
    private Integer id;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = BODY_COLUMN)
    private String body;

    @DatabaseField(columnName = NOTIFICATION_TEXT_COLUMN)
    private String notificationText;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private Double latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private Double longitude;

    @DatabaseField(columnName = RADIUS_COLUMN)
    private Integer radius;

    /**
     * As a primitive, this defaults to false, and neither value constructor sets it, so every new
     * fence starts untriggered.
     */
    @DatabaseField(columnName = TRIGGERED_COLUMN)
    private boolean triggered;

    /**
     * ORMLite needs a no-argument constructor to create objects when it reads rows.
     */
    public MYTDbGeoFence()
    {
        super();
    }

    //#################
    // Constructors
    //#################
    public MYTDbGeoFence(MYTJsonGeoFence geoFence)
    {
        // Copies every stored field except triggered, which stays false.
        this.id = geoFence.getUniqueId();
        this.title = geoFence.getTitle();
        this.body = geoFence.getGeofenceBody();
        this.notificationText = geoFence.getNotificationText();
        this.latitude = geoFence.getGeofenceLatitude();
        this.longitude= geoFence.getGeofenceLongitude();
        this.radius = geoFence.getGeofenceRadius();
    }

    //#################################
    // MYTGeoFence overrides and Interface
    //#################################
    @Override
    @NonNull
    public Integer getUniqueId()
    {
        return id;
    }

    @Override
    @NonNull
    public String getTitle()
    {
        return title;
    }

    @Override
    @NonNull
    public String getGeofenceBody()
    {
        return body;
    }

    @Override
    @NonNull
    public String getNotificationText()
    {
        return notificationText;
    }

    @Override
    public double getGeofenceLatitude()
    {
        // Auto-unboxing the Double throws NullPointerException if latitude is null, so a fence
        // must have coordinates before this is called.
        return latitude;
    }

    @Override
    public double getGeofenceLongitude()
    {
        // Same unboxing precondition as getGeofenceLatitude, applied to longitude.
        return longitude;
    }

    @Override
    @NonNull
    public Integer getGeofenceRadius()
    {
        // Returns whatever was stored, even though it is marked @NonNull, so a null radius from
        // the source is passed on.
        return radius;
    }

    @Nullable
    @Override
    public Integer getGeofenceMinAltitude()
    {
        // Fences of this type have no altitude limits in either direction.
        return null;
    }

    @Nullable
    @Override
    public Integer getGeofenceMaxAltitude()
    {
        return null;
    }

    @Nullable
    @Override
    public String getBeaconAttributes()
    {
        return null;
    }

    @Override
    public boolean isBeacon() {
        // Fences of this type are never beacons, so all the beacon getters return null.
        return false;
    }

    @Nullable
    @Override
    public Integer getBeaconMajor()
    {
        return null;
    }

    @Nullable
    @Override
    public Integer getBeaconMinor()
    {
        return null;
    }

    @Nullable
    @Override
    public String getBeaconUuid()
    {
        return null;
    }

    @Override
    public boolean isTourGeofence() {
        return false;
    }

    @Override
    public boolean isTriggered() {
        return triggered;
    }

    /**
     * Returns this so a call can be chained, for example passing fence.setTriggered(true) directly
     * to another method.
     */
    public MYTDbGeoFence setTriggered(boolean triggered) {
        this.triggered = triggered;
        return this;
    }

    //##############################################
    // Parcelable overrides and static Creator field
    //##############################################
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeValue keeps nulls in the boxed fields, and triggered is written as a single byte, 1
        // or 0.
        dest.writeValue(id);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(notificationText);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeValue(radius);
        dest.writeByte((byte) (triggered ? 1 : 0));
    }

    protected MYTDbGeoFence(Parcel in)
    {
        // Reads in exactly the write order. Any nonzero byte is read back as triggered = true.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        title = in.readString();
        body = in.readString();
        notificationText = in.readString();
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        radius = (Integer) in.readValue(Integer.class.getClassLoader());
        triggered = in.readByte() != 0;
    }

    /**
     * Android uses this static CREATOR to rebuild fences and fence arrays from a Parcel.
     */
    public static final Parcelable.Creator<MYTDbGeoFence> CREATOR = new Parcelable.Creator<MYTDbGeoFence>()
    {
        public MYTDbGeoFence createFromParcel(Parcel in)
        {
            return new MYTDbGeoFence(in);
        }

        public MYTDbGeoFence[] newArray(int size)
        {
            return new MYTDbGeoFence[size];
        }
    };

    /**
     * Creates a fence from explicit values, with triggered left false.
     */
    public MYTDbGeoFence(Integer id, String title, String body, String notificationText, Double latitude, Double longitude, Integer radius)
    {
        this.id = id;
        this.title = title;
        this.body = body;
        this.notificationText = notificationText;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
