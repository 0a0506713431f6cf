package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Data model representing a list of collections, able to be parsed using Jackson
 *
 */
public class MYTJsonCollections {

    /**
     * Null, not an empty list, when the response has no "collections" key.
     */
    @JsonProperty("collections")
    public List<MYTJsonCollectionInfo> collections;

}
