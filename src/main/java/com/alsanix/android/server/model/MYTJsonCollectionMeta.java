/*
 * Maps a JSON collection response that carries only "collection" and "meta" keys onto
 * MYTCollection, with no item list. Collection info and paging values come from those two nested
 * objects, and each getter gives null when its source object is missing. Items are not mapped at
 * all.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model representing a collection object, able to be parsed using Jackson
 *
 */
public class MYTJsonCollectionMeta implements MYTCollection {

    @JsonProperty("collection")
    private MYTJsonCollectionInfo collectionInfo;

    @JsonProperty("meta")
    private MYTCollectionMeta meta;


    @Override
    public Integer getId() {
        return collectionInfo != null ? collectionInfo.getId() : null;
    }

    @Override
    public List<MYTJsonCollectionItem> getItems() {
        // Always a new empty list; any "items" key in the JSON is not bound to a field here.
        return new ArrayList<>();
    }

    @Override
    public Integer getTotalItems() {
        return meta != null ? meta.total : null;
    }

    @Override
    public Integer getPerPage() {
        return meta != null ? meta.per_page : null;
    }

    @Override
    public Integer getPage() {
        return meta != null ? meta.page : null;
    }

    @Override
    public Integer getTotalPages() {
        return meta != null ? meta.total_pages : null;
    }

    @Override
    public String getUpdatedAt() {
        return collectionInfo != null ? collectionInfo.getUpdatedAt() : null;
    }

    @Override
    public String getName() {
        return collectionInfo != null ? collectionInfo.getName() : null;
    }

    @Override
    public String getCreatedAt() {
        return collectionInfo != null ? collectionInfo.getCreatedAt() : null;
    }

    @Override
    public String getDeletedAt() {
        return collectionInfo != null ? collectionInfo.getDeletedAt() : null;
    }

    @Override
    public String getCollectionListUrl() {
        return collectionInfo != null ? collectionInfo.getCollectionListUrl() : null;
    }

    /**
     * Repeats the paging holder rather than sharing MYTJsonCollection's inner class, so each outer
     * class reads its own private fields directly.
     */
    public class MYTCollectionMeta {

        @JsonProperty("total")
        private Integer total;

        @JsonProperty("per_page")
        private Integer per_page;

        @JsonProperty("page")
        private Integer page;

        @JsonProperty("total_pages")
        private Integer total_pages;

    }

}
