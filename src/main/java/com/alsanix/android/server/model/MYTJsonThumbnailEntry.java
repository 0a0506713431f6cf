package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data model representing a thumbnail of a media object, able to be parsed using Jackson
 *
 */
public class MYTJsonThumbnailEntry {

    /**
     * Where a thumbnail is meant to be shown: the "use" values.
     */
    public enum ThumbnailUse {
        /**
         * Constant names must match the "use" strings exactly, e.g. compare with
         * ThumbnailUse.phone_gallery_browse.name(); renaming one breaks the match.
         */
        tablet_collection_list,
        tablet_gallery_browse,
        phone_collection_list,
        phone_gallery_browse
    }

    /**
     * A string rather than the enum, so an unknown use still parses.
     */
    @JsonProperty("use")
    private String use;

    @JsonProperty("url")
    private String url;

    /**
     * Width and height are null when the entry gives no size.
     */
    @JsonProperty("width")
    private Integer width;

    @JsonProperty("height")
    private Integer height;


    /**
     * One of the {@link ThumbnailUse} names.
     */
    public String getUse() {
        return use;
    }

    public String getUrl() {
        return url;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

}
