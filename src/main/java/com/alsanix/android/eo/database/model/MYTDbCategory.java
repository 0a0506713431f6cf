/*
 * Maps one row of COLLECTION_CATEGORY_TABLE through ORMLite annotations and lets the row travel
 * between Android components as a Parcelable. The id column is generated, so a category built from
 * a name has no id until the database assigns one. The parcel round trip carries id and then name,
 * in that fixed order.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "COLLECTION_CATEGORY_TABLE")
public class MYTDbCategory implements Parcelable {
    // ============================================================================================
    // Column Names
    // ============================================================================================

    public static final String NAME_COLUMN = "name";
    /**
     * These constants name the columns in the annotations below, so queries can use the same
     * names.
     */
    public static final String ID_COLUMN = "_id";

    /**
     * Parcelable needs this CREATOR, which hands each parcel to the private constructor at the end
     * of the class.
     */
    public static final Creator<MYTDbCategory> CREATOR = new Creator<MYTDbCategory>() {
        @Override
        public MYTDbCategory createFromParcel(Parcel in) {
            return new MYTDbCategory(in);
        }

        @Override
        public MYTDbCategory[] newArray(int size) {
            return new MYTDbCategory[size];
        }
    };

    // ============================================================================================
    // Constructor
    // ============================================================================================

    public MYTDbCategory() {
    }

    /**
     * Leaves id null until the row is inserted, because the id column is generated.
     */
    public MYTDbCategory(@NonNull final String name) {
        this.name = name;
    }

    // ============================================================================================
    // Table Columns
    // ============================================================================================

    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = NAME_COLUMN)
    private String name;

    // ============================================================================================
    // Getters & Setters
    // ============================================================================================

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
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
        // Uses writeValue because id may be null, for example for a category not yet inserted.
        dest.writeValue(id);
        dest.writeString(name);
    }

    private MYTDbCategory(@NonNull final Parcel parcel) {
        // Reads must follow the write order, id then name. readValue gives back either an Integer
        // or null.
        id = (Integer) parcel.readValue(Integer.class.getClassLoader());
        name = parcel.readString();
    }
}
