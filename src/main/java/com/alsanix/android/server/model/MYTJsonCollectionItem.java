/*
 * Maps one JSON collection item onto MYTCollectionItem through Jackson. Scalar fields are returned
 * as parsed, so a missing key gives null. Every list getter substitutes a new empty list for a
 * missing key. Location data arrives as the nested "geo" and "address" objects, which the getters
 * flatten into separate latitude, longitude and address values.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTCollectionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model representing a collection item, able to be parsed using Jackson
 *
 */
public class MYTJsonCollectionItem implements MYTCollectionItem {

    @JsonProperty("@context")
    private String context;

    @JsonProperty("@type")
    private String type;

    @JsonProperty("deleted_at")
    private String deleted_at;

    @JsonProperty("mediaObject")
    private List<MYTJsonMediaObject> mediaObject;

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("updated_at")
    private String updated_at;

    @JsonProperty("potentialAction")
    private List<MYTJsonPotentialAction> potentialAction;

    @JsonProperty("description")
    private String description;

    @JsonProperty("name")
    private String name;

    @JsonProperty("created_at")
    private String created_at;

    @JsonProperty("contactPoint")
    private List<MYTJsonContactPoint> contactPoint;

    @JsonProperty("geo")
    private Geo geo;

    @JsonProperty("address")
    private Address address;

    @JsonProperty("categories")
    private List<String> categories;


    @Override
    public String getContext() {
        return context;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getDeletedAt() {
        return deleted_at;
    }

    @Override
    public List<MYTJsonMediaObject> getMediaObjects() {
        // A missing "mediaObject" key yields a fresh empty list rather than null, so callers can
        // iterate without checking. The same holds for potential actions, contact points and
        // categories.
        return mediaObject == null ? new ArrayList<>() : mediaObject;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String getUpdatedAt() {
        return updated_at;
    }

    @Override
    public List<MYTJsonPotentialAction> getPotentialActions() {
        return potentialAction == null ? new ArrayList<>() : potentialAction;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCreatedAt() {
        return created_at;
    }

    @Override
    public List<MYTJsonContactPoint> getContactPoints() {
        return contactPoint == null ? new ArrayList<>() : contactPoint;
    }

    @Override
    public Double getLongitude() {
        // Longitude and latitude are null both when "geo" is absent and when geo lacks that
        // coordinate. Callers unboxing the Double must handle null.
        return geo != null ? geo.longitude : null;
    }

    @Override
    public Double getLatitude() {
        return geo != null ? geo.latitude : null;
    }

    @Override
    public String getAddress() {
        // Only the "fullAddress" text of the nested address is exposed; its "@type" is parsed but
        // never read.
        return address != null ? address.fullAddress : null;
    }

    public List<String> getCategories() {
        return categories == null ? new ArrayList<>() : categories;
    }

    /**
     * Static nested holder for the "geo" object. Jackson fills its private fields, and the outer
     * getters read them directly.
     */
    public static class Geo {

        @JsonProperty("@type")
        private String type;

        @JsonProperty("latitude")
        private Double latitude;

        @JsonProperty("longitude")
        private Double longitude;

    }

    /**
     * Static nested holder for the "address" object; only fullAddress is read back.
     */
    public static class Address {

        @JsonProperty("@type")
        private String type;

        @JsonProperty("fullAddress")
        private String fullAddress;

    }

}
