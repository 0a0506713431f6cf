package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTMediaObject;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.server.model.MYTJsonMediaObject;
import com.alsanix.android.server.model.MYTJsonThumbnailEntry;
import com.alsanix.android.util.MYTUtil;

import java.util.List;

/**
 * Local database POJO for the collection media object table.
 */
@DatabaseTable(tableName = "COLLECTION_MEDIA_OBJECT_TABLE")
public class MYTDbMediaObject implements MYTMediaObject, Parcelable, MYTPagerImage {

    /**
     * Column names are shared with queries elsewhere; renaming a value changes the stored schema.
     */
    public static final String ID_COLUMN = "_id";
    public static final String TYPE_COLUMN = "type";
    public static final String URL_COLUMN = "url";
    public static final String COLLECTION_ITEM_COLUMN = "collection_item";
    public static final String COLLECTION_LIST_URL_COLUMN = "collection_list_url";
    public static final String COLLECTION_LIST_HEIGHT_COLUMN = "collection_list_height";
    public static final String COLLECTION_LIST_WIDTH_COLUMN = "collection_list_width";
    public static final String GALLERY_BROWSE_URL_COLUMN = "gallery_browse_url";
    public static final String GALLERY_BROWSE_HEIGHT_COLUMN = "gallery_browse_height";
    public static final String GALLERY_BROWSE_WIDTH_COLUMN = "gallery_browse_width";

    /** Local identifier for this item, generated locally. */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private Integer id;

    /** Identifies the content of this item, e.g. whether it is a video. */
    @DatabaseField(columnName = TYPE_COLUMN)
    private String type;

    /** URL of the full image entry. */
    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    /** URL of the collection list entry. */
    @DatabaseField(columnName = COLLECTION_LIST_URL_COLUMN)
    private String collectionListUrl;

    /** Height of the collection list item. */
    @DatabaseField(columnName = COLLECTION_LIST_HEIGHT_COLUMN)
    private Integer collectionListHeight;

    /** Width of the collection list item. */
    @DatabaseField(columnName = COLLECTION_LIST_WIDTH_COLUMN)
    private Integer collectionListWidth;

    /** URL of the gallery browse entry. */
    @DatabaseField(columnName = GALLERY_BROWSE_URL_COLUMN)
    private String galleryBrowseUrl;

    /** Height of the gallery item. */
    @DatabaseField(columnName = GALLERY_BROWSE_HEIGHT_COLUMN)
    private Integer galleryBrowseHeight;

    /** Width of the gallery item. */
    @DatabaseField(columnName = GALLERY_BROWSE_WIDTH_COLUMN)
    private Integer galleryBrowseWidth;

    /**
     * Excluded from the parcel by being transient and not written in writeToParcel, so an
     * unparcelled object has no parent link.
     */
    @DatabaseField(columnName = COLLECTION_ITEM_COLUMN, foreign = true)
    private transient MYTDbCollectionItem collectionItem;

    /**
     * Default constructor that necessary for ORMLite.
     */
    public MYTDbMediaObject() {
    }

    /**
     * Initializes fields in the object.
     *
     * @param mediaObject The server response data.
     */
    public MYTDbMediaObject(MYTJsonMediaObject mediaObject) {
        this.type = mediaObject.getType();
        this.url = mediaObject.getUrl();
        // The device class is read once, so only the phone or the tablet thumbnail set is kept;
        // entries with any other use are ignored.
        boolean isTablet = MYTUtil.isTablet();
        List<MYTJsonThumbnailEntry> thumbnails = mediaObject.getThumbnails();
        // Thumbnails are expected to be non-null; a null list throws here. If two entries share a
        // use, the later one wins.
        for (MYTJsonThumbnailEntry entry : thumbnails) {
            // Each entry's use is expected to be non-null; a null use throws on equals.
            final String entryUse = entry.getUse();
            if (entryUse.equals(MYTJsonThumbnailEntry.ThumbnailUse.tablet_collection_list.name()) && isTablet) {
                this.collectionListUrl = entry.getUrl();
                this.collectionListHeight = entry.getHeight();
                this.collectionListWidth = entry.getWidth();
            } else if (entryUse.equals(MYTJsonThumbnailEntry.ThumbnailUse.tablet_gallery_browse.name()) && isTablet) {
                this.galleryBrowseUrl = entry.getUrl();
                this.galleryBrowseHeight = entry.getHeight();
                this.galleryBrowseWidth = entry.getWidth();
            } else if (entryUse.equals(MYTJsonThumbnailEntry.ThumbnailUse.phone_collection_list.name()) && !isTablet) {
                this.collectionListUrl = entry.getUrl();
                this.collectionListHeight = entry.getHeight();
                this.collectionListWidth = entry.getWidth();
            } else if (entryUse.equals(MYTJsonThumbnailEntry.ThumbnailUse.phone_gallery_browse.name()) && !isTablet) {
                this.galleryBrowseUrl = entry.getUrl();
                this.galleryBrowseHeight = entry.getHeight();
                this.galleryBrowseWidth = entry.getWidth();
            }
        }
    }

    /**
     * Gets the identifier.
     *
     * @return The identifier.
     */
    public Integer getId() {
        return this.id;
    }

    /**
     * Gets the type.
     *
     * @return The type.
     */
    public String getType() {
        return this.type;
    }

    /**
     * Gets the url.
     *
     * @return The url.
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Gets the collection list url.
     *
     * @return The collection list url.
     */
    public String getCollectionListUrl() {
        return this.collectionListUrl;
    }

    /**
     * Gets the gallery browse url.
     *
     * @return The gallery browse url.
     */
    public String getGalleryBrowseUrl() {
        return this.galleryBrowseUrl;
    }

    /**
     * Gets the collection list height.
     *
     * @return The collection list height.
     */
    public Integer getCollectionListHeight() {
        return this.collectionListHeight;
    }

    /**
     * Gets the collection list width
     *
     * @return The collection list width
     */
    public Integer getCollectionListWidth() {
        return this.collectionListWidth;
    }

    /**
     * Gets the gallery browse height.
     *
     * @return The gallery browse height.
     */
    public Integer getGalleryBrowseHeight() {
        return this.galleryBrowseHeight;
    }

    /**
     * Gets the gallery browse width, or 940 if none is set.
     */
    public Integer getGalleryBrowseWidth() {
        if (this.galleryBrowseWidth == null) {
            return 940;
        }
        return this.galleryBrowseWidth;
    }

    /**
     * Sets the collection item.
     *
     * @param collectionItem The collection item.
     */
    public void setCollectionItem(MYTDbCollectionItem collectionItem) {
        this.collectionItem = collectionItem;
    }

    /**
     * Sets the identifier.
     *
     * @param id The identifier.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Sets the gallery browse url.
     *
     * @param galleryBrowseUrl The gallery browse url.
     */
    public void setGalleryBrowseUrl(String galleryBrowseUrl) {
        this.galleryBrowseUrl = galleryBrowseUrl;
    }

    /**
     * Sets the gallery browse height.
     *
     * @param galleryBrowseHeight The gallery browse height.
     */
    public void setGalleryBrowseHeight(Integer galleryBrowseHeight) {
        this.galleryBrowseHeight = galleryBrowseHeight;
    }

    /**
     * Sets the gallery browse width.
     *
     * @param galleryBrowseWidth The gallery browse width.
     */
    public void setGalleryBrowseWidth(Integer galleryBrowseWidth) {
        this.galleryBrowseWidth = galleryBrowseWidth;
    }

    /**
     * Gets the thumbnail entries.
     * <p/>
     * NB: This property is not stored in the database as a separate field.
     *
     * @return The media object thumbnails.
     */
    public List<MYTJsonThumbnailEntry> getThumbnails() {
        // Always null; thumbnails are flattened into the list and gallery columns when the object
        // is built and are not kept.
        return null;
    }

    /**
     * Gets whether the object is a video.
     *
     * @return True if a video, false otherwise.
     */
    public boolean isVideo() {
        // Null-safe: an object with no type is treated as not a video.
        return this.type != null && this.type.equals(MediaObjectTypes.VideoObject.name());
    }

    /**
     * The write order here must match the read order in the Parcel constructor field for field;
     * Integer fields go through writeValue so null survives the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeString(this.type);
        dest.writeString(this.url);
        dest.writeString(this.collectionListUrl);
        dest.writeValue(this.collectionListHeight);
        dest.writeValue(this.collectionListWidth);
        dest.writeString(this.galleryBrowseUrl);
        dest.writeValue(this.galleryBrowseHeight);
        dest.writeValue(this.galleryBrowseWidth);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. The parent collection item is
     * not restored.
     */
    private MYTDbMediaObject(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.type = in.readString();
        this.url = in.readString();
        this.collectionListUrl = in.readString();
        this.collectionListHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        this.collectionListWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.galleryBrowseUrl = in.readString();
        this.galleryBrowseHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        this.galleryBrowseWidth = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Required by Parcelable for rebuilding instances from a Parcel.
     */
    public static final Parcelable.Creator<MYTDbMediaObject> CREATOR = new Parcelable.Creator<MYTDbMediaObject>() {

        public MYTDbMediaObject createFromParcel(Parcel source) {
            return new MYTDbMediaObject(source);
        }

        public MYTDbMediaObject[] newArray(int size) {
            return new MYTDbMediaObject[size];
        }
    };

    /**
     * No file descriptors are written, so no special contents are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
