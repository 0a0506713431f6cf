package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Data model representing the summary of a collection (app data "collections" and the
 * "collection" block of a collection page), able to be parsed using Jackson. Serializable because
 * it is kept in the app data that the model persists.
 *
 */
public class MYTJsonCollectionInfo implements Serializable {

    /**
     * Persisted app data holds serialized instances; changing this value makes those instances
     * fail to read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so a missing id stays null rather than 0.
     */
    @JsonProperty("id")
    private Integer id;

    @JsonProperty("name")
    private String name;

    /**
     * Timestamps are kept as the strings the server sends; nothing here parses them.
     */
    @JsonProperty("created_at")
    private String created_at;

    @JsonProperty("updated_at")
    private String updated_at;

    @JsonProperty("deleted_at")
    private String deleted_at;

    /**
     * Image shown for the collection in the collections list.
     */
    @JsonProperty("collection_list_url")
    private String collection_list_url;


    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public String getDeletedAt() {
        return deleted_at;
    }

    public String getCollectionListUrl() {
        return collection_list_url;
    }

}
