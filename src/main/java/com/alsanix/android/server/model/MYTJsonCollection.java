/*
 * Maps a JSON collection response onto MYTCollection through Jackson, reading three top-level
 * keys: "collection", "items" and "meta". Name, id, URL and timestamp getters delegate to the
 * nested collection info object, and the paging getters read fields of the nested meta object.
 * Each of these returns null when its nested object was absent from the JSON. The item list is
 * never returned as null.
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
public class MYTJsonCollection implements MYTCollection {

    @JsonProperty("collection")
    private MYTJsonCollectionInfo collectionInfo;

    @JsonProperty("items")
    private List<MYTJsonCollectionItem> items;

    @JsonProperty("meta")
    private MYTCollectionMeta meta;


    @Override
    public Integer getId() {
        return collectionInfo != null ? collectionInfo.getId() : null;
    }

    @Override
    public List<MYTJsonCollectionItem> getItems() {
        // When "items" was missing this builds a new empty list on every call, so adding to it
        // does not change this object; otherwise the parsed list itself is returned.
        return items == null ? new ArrayList<>() : items;
    }

    @Override
    public Integer getTotalItems() {
        // The paging getters give null in two cases: when "meta" is missing, or when meta lacks
        // that key.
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
     * Holds only private paging fields with no getters; the outer class reads them directly, which
     * Java allows between nested and enclosing classes.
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
