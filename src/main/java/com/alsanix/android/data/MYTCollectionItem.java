package com.alsanix.android.data;

import com.alsanix.android.server.model.MYTJsonContactPoint;

import java.util.List;

/**
 * An item of a collection, as sent by the server or as stored in the local database.
 */
public interface MYTCollectionItem {

    Integer getId();

    String getContext();

    String getType();

    String getName();

    String getDescription();

    String getCreatedAt();

    String getUpdatedAt();

    String getDeletedAt();

    /**
     * Boxed, so null is possible, unlike 0.0, which is a real position.
     */
    Double getLatitude();

    Double getLongitude();

    String getAddress();

    List<? extends MYTMediaObject> getMediaObjects();

    List<? extends MYTPotentialAction> getPotentialActions();

    /**
     * Contact points use the JSON model type directly, whatever the item's source.
     */
    List<MYTJsonContactPoint> getContactPoints();
}
