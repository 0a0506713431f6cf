/*
 * Maps a JSON media object onto MYTMediaObject through Jackson, exposing its "@type", its URL and
 * a list of thumbnail entries.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTMediaObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model representing a media object, able to be parsed using Jackson
 *
 */
public class MYTJsonMediaObject implements MYTMediaObject {

    @JsonProperty("thumbnail")
    private List<MYTJsonThumbnailEntry> thumbnails;

    @JsonProperty("@type")
    private String type;

    @JsonProperty("url")
    private String url;


    @Override
    public List<MYTJsonThumbnailEntry> getThumbnails() {
        // A missing "thumbnail" key gives a new empty list on each call, so callers can iterate
        // without a null check.
        return thumbnails == null ? new ArrayList<>() : thumbnails;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getUrl() {
        return url;
    }

}
