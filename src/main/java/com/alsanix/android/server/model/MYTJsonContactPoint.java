package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data model representing a contact point of a collection item, able to be parsed using Jackson
 *
 */
public class MYTJsonContactPoint {

    /**
     * The "contactType" values the app shows.
     */
    public enum ContactType {
        Facebook,
        Twitter
    }

    /**
     * Kept as a string so an unknown type still parses; an enum field would make Jackson fail on
     * it by default.
     */
    @JsonProperty("contactType")
    private String contactType;

    @JsonProperty("url")
    private String url;


    /**
     * One of the {@link ContactType} names, or another type the app does not show.
     */
    public String getContactType() {
        return contactType;
    }

    public String getUrl() {
        return url;
    }

}
