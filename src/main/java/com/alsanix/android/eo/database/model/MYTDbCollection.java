/*
 * Maps one row of COLLECTION_TABLE, with its items as an eagerly loaded ORMLite foreign
 * collection, and converts server JSON into that row. One constructor copies a full collection
 * page, with paging fields and items. Another copies only the descriptive fields from collection
 * info and leaves paging fields and items null. Neither sets displayOrder, which comes from
 * setDisplayOrder or the parcel. The Parcelable code writes and reads the fields in one fixed
 * order and turns the items into a plain list on the way.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTCollection;
import com.alsanix.android.server.model.MYTJsonCollection;
import com.alsanix.android.server.model.MYTJsonCollectionInfo;
import com.alsanix.android.server.model.MYTJsonCollectionItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = "COLLECTION_TABLE")
public class MYTDbCollection implements MYTCollection, Parcelable {
    // ============================================================================================
    // Column Names
    // ============================================================================================

    public static final String ID_COLUMN = "_id";
    public static final String ITEMS_COLUMN = "items";
    public static final String TOTAL_ITEMS_COLUMN = "total_items";
    public static final String PER_PAGE_COLUMN = "per_page";
    public static final String PAGE_COLUMN = "page";
    public static final String TOTAL_PAGES_COLUMN = "total_pages";
    public static final String UPDATED_AT_COLUMN = "updated_at";
    public static final String NAME_COLUMN = "name";
    public static final String CREATED_AT_COLUMN = "created_at";
    public static final String DELETED_AT_COLUMN = "deleted_at";
    public static final String COLLECTION_LIST_URL_COLUMN = "collection_list_url";
    public static final String DISPLAY_ORDER_COLUMN = "display_order";

    /**
     * Parcelable needs this CREATOR, which hands each parcel to the private constructor at the end
     * of the class.
     */
    public static final Creator<MYTDbCollection> CREATOR = new Creator<MYTDbCollection>() {
        @Override
        public MYTDbCollection createFromParcel(Parcel in) {
            return new MYTDbCollection(in);
        }

        @Override
        public MYTDbCollection[] newArray(int size) {
            return new MYTDbCollection[size];
        }
    };

    // ============================================================================================
    // Constructor
    // ============================================================================================

    public MYTDbCollection() {
    }

    /**
     * The id is copied from the server object, because the id column is not generated here, unlike
     * in MYTDbCategory.
     */
    public MYTDbCollection(@NonNull final MYTJsonCollection jsonCollection) {
        id = jsonCollection.getId();
        updatedAt = jsonCollection.getUpdatedAt();
        name = jsonCollection.getName();
        createdAt = jsonCollection.getCreatedAt();
        deletedAt = jsonCollection.getDeletedAt();
        collectionListUrl = jsonCollection.getCollectionListUrl();
        perPage = jsonCollection.getPerPage();
        page = jsonCollection.getPage();
        totalItems = jsonCollection.getTotalItems();
        totalPages = jsonCollection.getTotalPages();

        // items
        ArrayList<MYTDbCollectionItem> dbCollectionItems = new ArrayList<>();
        // Converts each JSON item in order into a new MYTDbCollectionItem, so a page with 3 items
        // gives 3 items in the same order. The result is a new list, not the JSON list itself.
        for (MYTJsonCollectionItem json : jsonCollection.getItems()) {
            dbCollectionItems.add(new MYTDbCollectionItem(json));
        }
        items = dbCollectionItems;
    }

    /**
     * Leaves totalItems, perPage, page, totalPages, items and displayOrder null, so getItems then
     * returns an empty list.
     */
    public MYTDbCollection(@NonNull final MYTJsonCollectionInfo jsonCollection) {
        id = jsonCollection.getId();
        updatedAt = jsonCollection.getUpdatedAt();
        name = jsonCollection.getName();
        createdAt = jsonCollection.getCreatedAt();
        deletedAt = jsonCollection.getDeletedAt();
        collectionListUrl = jsonCollection.getCollectionListUrl();
    }

    // ============================================================================================
    // Table Columns
    // ============================================================================================

    @DatabaseField(columnName = ID_COLUMN, id = true)
    private Integer id;

    @DatabaseField(columnName = TOTAL_ITEMS_COLUMN)
    Integer totalItems;

    @DatabaseField(columnName = PER_PAGE_COLUMN)
    private Integer perPage;

    @DatabaseField(columnName = PAGE_COLUMN)
    private Integer page;

    @DatabaseField(columnName = TOTAL_PAGES_COLUMN)
    private Integer totalPages;

    @DatabaseField(columnName = UPDATED_AT_COLUMN)
    private String updatedAt;

    @DatabaseField(columnName = NAME_COLUMN)
    private String name;

    @DatabaseField(columnName = CREATED_AT_COLUMN)
    private String createdAt;

    @DatabaseField(columnName = DELETED_AT_COLUMN)
    private String deletedAt;

    @DatabaseField(columnName = COLLECTION_LIST_URL_COLUMN)
    private String collectionListUrl;

    /**
     * Neither JSON constructor sets this field.
     */
    @DatabaseField(columnName = DISPLAY_ORDER_COLUMN)
    private Integer displayOrder;

    /**
     * With eager set to true, ORMLite loads the items whenever the collection row is read and
     * sorts them by the column named by ID_COLUMN.
     */
    @ForeignCollectionField(columnName = ITEMS_COLUMN, eager = true, orderColumnName = ID_COLUMN)
    private Collection<MYTDbCollectionItem> items;

    // ============================================================================================
    // Getters & Setters
    // ============================================================================================

    public Integer getId() {
        return id;
    }

    public List<MYTDbCollectionItem> getItems() {
        // Builds a new ArrayList on each call, so callers can change the result without touching
        // items. When items is null it returns an empty list instead of null.
        return (items == null) ? new ArrayList<>() : new ArrayList<>(items);
    }

    public Integer getTotalItems() {
        return totalItems;
    }

    public Integer getPerPage() {
        return perPage;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getTotalPages() {
        return totalPages;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getName() {
        return name;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public String getCollectionListUrl() {
        return collectionListUrl;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setItems(Collection<MYTDbCollectionItem> items) {
        // Replaces the whole collection. null is accepted, and getItems later reads it as empty.
        this.items = items;
    }

    public void setDisplayOrder(@NonNull final Integer displayOrder) {
        // The parameter is marked NonNull, so after this call getDisplayOrder returns a value
        // instead of null.
        this.displayOrder = displayOrder;
    }

    // =============================================================================================
    // Serialize
    // =============================================================================================

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        // Writes through getItems, so a null items field is written as an empty list and comes
        // back empty rather than null.
        dest.writeTypedList(getItems());
        dest.writeString(updatedAt);
        dest.writeString(name);
        dest.writeString(createdAt);
        dest.writeString(deletedAt);
        dest.writeString(collectionListUrl);
        // writeValue is used for the Integer fields because each of them may be null, for example
        // after the info constructor.
        dest.writeValue(totalItems);
        dest.writeValue(perPage);
        dest.writeValue(page);
        dest.writeValue(totalPages);
        dest.writeValue(displayOrder);
    }

    private MYTDbCollection(@NonNull final Parcel parcel) {

        // Reads follow the write order exactly: id, items, five strings, then five Integers. A
        // field added to one method must be added at the same position in the other.
        id = (Integer) parcel.readValue(Integer.class.getClassLoader());

        // createTypedArrayList gives a plain ArrayList, so after unparceling, items is no longer
        // the collection that ORMLite filled.
        items = parcel.createTypedArrayList(MYTDbCollectionItem.CREATOR);
        updatedAt = parcel.readString();
        name = parcel.readString();
        createdAt = parcel.readString();
        deletedAt = parcel.readString();
        collectionListUrl = parcel.readString();
        totalItems = (Integer) parcel.readValue(Integer.class.getClassLoader());
        perPage = (Integer) parcel.readValue(Integer.class.getClassLoader());
        page = (Integer) parcel.readValue(Integer.class.getClassLoader());
        totalPages = (Integer) parcel.readValue(Integer.class.getClassLoader());
        // displayOrder is read last because writeToParcel writes it last.
        displayOrder = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }
}
