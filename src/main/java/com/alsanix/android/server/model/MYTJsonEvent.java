/*
 * Maps a JSON event onto MYTEvent using Gson bindings. Text fields pass straight through. Offer
 * and location details come from nested objects, and their getters return null when the object is
 * absent. The start date is kept as raw text and parsed into a Date only when requested, with
 * parse failures reported and turned into null.
 */
package com.alsanix.android.server.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.util.MYTRaygunUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MYTJsonEvent implements MYTEvent {

    /**
     * Each event holds its own formatter, so no SimpleDateFormat instance is shared between
     * events. Pattern Z expects a numeric offset such as +0100 after the time, and the default
     * locale is used.
     */
    private final SimpleDateFormat INCOMING_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

    @SerializedName("description")
    private String description;

    @SerializedName("url")
    private String url;

    @SerializedName("name")
    private String name;

    @SerializedName("organizer")
    private String organizer;

    @SerializedName("offers")
    private JsonOffer offers;

    @SerializedName("startDate")
    private String startDate;

    @SerializedName("location")
    private JsonLocation location;


    @Override
    @NonNull
    public String getDescription() {
        return description;
    }

    @Override
    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    @Override
    public String getOrganizer() {
        return organizer;
    }

    @Override
    @NonNull
    public String getStartDate() {
        return startDate;
    }

    /**
     * Parses startDate on every call; nothing is cached between calls.
     */
    @Nullable
    @Override
    public Date getStartDateValue() {
        Date date = null;
        try {
            date = INCOMING_DATE_FORMAT.parse(startDate);
        } catch (ParseException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
        return date;
    }

    @Override
    @NonNull
    public String getUrl() {
        return url;
    }

    @Nullable
    @Override
    public String getOfferName() {
        // Offer name and URL are null when the "offers" object is missing, and also when it lacks
        // that key.
        return offers == null ? null : offers.name;
    }

    @Nullable
    @Override
    public String getOfferUrl() {
        return offers == null ? null : offers.url;
    }

    @Nullable
    @Override
    public String getLocationName() {
        return location == null ? null : location.name;
    }

    @Nullable
    @Override
    public String getLocationAddress() {
        return location == null ? null : location.address;
    }




    /**
     * Private holders exist only to receive the nested "location" and "offers" JSON objects; the
     * outer getters read their fields directly.
     */
    private static class JsonLocation {
        @SerializedName("name")
        private String name;

        @SerializedName("address")
        private String address;
    }

    private static class JsonOffer {
        @SerializedName("name")
        private String name;

        @SerializedName("url")
        private String url;
    }

}
