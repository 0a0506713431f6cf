package com.alsanix.android.ui.collectionmap;

import com.alsanix.android.eo.database.model.MYTDbCollectionItem;

/**
 * Light row for one collection item on the map, filled from a cursor by
 * MYTGetCollectionItemsForMapDbJob: only what a marker and its info window need.
 */
public class MYTMapCollectionItem {
    public int id;
    public String name;
    /** Collection list image URL of the item's media object with the highest id; may be null. */
    public String imageUrl;
    public double latitude;
    public double longitude;

    /**
     * Builds a database item holding only the id, name and position. The details screen loads the
     * rest of the item by its id.
     */
    public MYTDbCollectionItem convert() {
        // imageUrl is not copied. Fields other than the four set here stay as a new
        // MYTDbCollectionItem has them.
        MYTDbCollectionItem item = new MYTDbCollectionItem();
        item.setId(id);
        item.setName(name);
        item.setLatitude(latitude);
        item.setLongitude(longitude);
        return item;
    }
}
