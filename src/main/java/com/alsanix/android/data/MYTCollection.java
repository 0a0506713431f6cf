package com.alsanix.android.data;

import java.util.List;

/**
 * A collection, as sent by the server (one page of it) or as stored in the local database.
 */
public interface MYTCollection {

    Integer getId();

    String getName();

    String getCreatedAt();

    String getUpdatedAt();

    String getDeletedAt();

    String getCollectionListUrl();

    /**
     * Coming from the server, these are only the items of the current page; getPage and
     * getTotalPages place that page in the whole collection.
     */
    List<? extends MYTCollectionItem> getItems();

    Integer getTotalItems();

    Integer getPerPage();

    Integer getPage();

    Integer getTotalPages();
}
