/*
 * Stores one collection item as a row of COLLECTION_ITEM_TABLE through ORMLite and passes it
 * between Android components as a Parcelable. The mapping constructor builds it from a server JSON
 * item. It copies the plain values, wraps each media object and potential action in its database
 * type, takes the Facebook and Twitter URLs from the contact points, and makes one category join
 * per category string that links back to this item. The collection getters return new ArrayList
 * copies, so adding to or removing from a returned list leaves the stored collection as it was.
 * writeToParcel and the Parcel constructor depend on each other's field order.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTCollectionItem;
import com.alsanix.android.server.model.MYTJsonCollectionItem;
import com.alsanix.android.server.model.MYTJsonContactPoint;
import com.alsanix.android.server.model.MYTJsonMediaObject;
import com.alsanix.android.server.model.MYTJsonPotentialAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

@DatabaseTable(tableName = "COLLECTION_ITEM_TABLE")
public class MYTDbCollectionItem implements MYTCollectionItem, Parcelable
{

	/**
	 * Column names are shared by the ORMLite annotations below and by any query that names these
	 * columns.
	 */
	public static final String ID_COLUMN = "_id";
	public static final String COLLECTION_COLUMN = "collection";
	public static final String TYPE_COLUMN = "type";
	public static final String DELETED_AT_COLUMN = "deleted_at";
	public static final String UPDATED_AT_COLUMN = "updated_at";
	public static final String MEDIA_OBJECTS_COLUMN = "media_objects";
	public static final String POTENTIAL_ACTIONS_COLUMN = "potential_actions";
	public static final String DESCRIPTION_COLUMN = "description";
	public static final String NAME_COLUMN = "name";
	public static final String CREATED_AT_COLUMN = "created_at";
	public static final String LATITUDE_COLUMN = "latitude";
	public static final String LONGITUDE_COLUMN = "longitude";
	public static final String ADDRESS_COLUMN = "address";
	public static final String TWITTER_URL_COLUMN = "twitter_url";
	public static final String FACEBOOK_URL_COLUMN = "facebook_url";
	public static final String WEBSITE_COLUMN = "website";
	public static final String PHONE_COLUMN = "phone";
	public static final String EMAIL_COLUMN = "email";
	public static final String CATEGORIES_COLUMN = "categories";

    /**
     * The server's id is the primary key, so ORMLite does not generate one.
     */
    @DatabaseField(columnName = ID_COLUMN, id = true)
    private Integer id;

	private String context;

    @DatabaseField(columnName = TYPE_COLUMN)
    private String type;

    @DatabaseField(columnName = DELETED_AT_COLUMN)
    private String deletedAt;

    @DatabaseField(columnName = UPDATED_AT_COLUMN)
    private String updatedAt;

    /**
     * Eager foreign collections are filled when the item itself is queried, and the child rows are
     * ordered by their _id column.
     */
    @ForeignCollectionField(eager = true, columnName = MEDIA_OBJECTS_COLUMN, orderColumnName = ID_COLUMN)
    private Collection<MYTDbMediaObject> mediaObjects;

    @ForeignCollectionField(eager = true, columnName = POTENTIAL_ACTIONS_COLUMN, orderColumnName = ID_COLUMN)
    private Collection<MYTDbPotentialAction> potentialActions;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = NAME_COLUMN)
    private String name;

    @DatabaseField(columnName = CREATED_AT_COLUMN)
    private String createdAt;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private Double latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private Double longitude;

	@DatabaseField(columnName = ADDRESS_COLUMN)
	private String address;

	@DatabaseField(columnName = FACEBOOK_URL_COLUMN)
	private String facebookUrl;

	@DatabaseField(columnName = TWITTER_URL_COLUMN)
	private String twitterUrl;

	@DatabaseField(columnName = WEBSITE_COLUMN)
	private String website;

	@DatabaseField(columnName = PHONE_COLUMN)
	private String phone;

	@DatabaseField(columnName = EMAIL_COLUMN)
	private String email;

	@ForeignCollectionField(eager = true, columnName = CATEGORIES_COLUMN, orderColumnName = ID_COLUMN)
	private Collection<MYTDbCollectionItemCategoryJoin> categories;

	/**
	 * Foreign field: the row stores the parent collection's id in the collection column. Being
	 * transient keeps it out of Java serialization, and it is not parcelled either, so an
	 * unparcelled item has a null collection.
	 */
	@DatabaseField(columnName = COLLECTION_COLUMN, foreign = true)
	private transient MYTDbCollection collection;


	//#############
    // Constructors
    //#############
    public MYTDbCollectionItem()
    {
    }

    /**
     * Precondition: the JSON item's media object, contact point, potential action and category
     * lists must be non-null, or the for-each loops throw NullPointerException.
     */
    public MYTDbCollectionItem(MYTJsonCollectionItem mytJsonCollectionItem)
    {
	    id = mytJsonCollectionItem.getId();
	    context = mytJsonCollectionItem.getContext();
	    type = mytJsonCollectionItem.getType();
	    deletedAt = mytJsonCollectionItem.getDeletedAt();
	    updatedAt = mytJsonCollectionItem.getUpdatedAt();
	    description = mytJsonCollectionItem.getDescription();
	    name = mytJsonCollectionItem.getName();
	    createdAt = mytJsonCollectionItem.getCreatedAt();
	    latitude = mytJsonCollectionItem.getLatitude();
	    longitude = mytJsonCollectionItem.getLongitude();
	    address = mytJsonCollectionItem.getAddress();

	    Collection<MYTDbMediaObject> mediaObjects = new ArrayList<>();
	    for (MYTJsonMediaObject mediaObject : mytJsonCollectionItem.getMediaObjects())
	    {
		    mediaObjects.add(new MYTDbMediaObject(mediaObject));
	    }
	    this.mediaObjects = mediaObjects;

	    // Contact types are matched case-sensitively against the enum constant names, so
	    // "Facebook" matches and "facebook" does not. Other types are ignored, and a later match
	    // overwrites an earlier one.
	    for (MYTJsonContactPoint contactPoint : mytJsonCollectionItem.getContactPoints())
	    {
		    // contactType must be non-null because equals is called on it.
		    String contactType = contactPoint.getContactType();
		    if (contactType.equals(MYTJsonContactPoint.ContactType.Facebook.name()))
		    {
			    facebookUrl = contactPoint.getUrl();
		    }
		    else if (contactType.equals(MYTJsonContactPoint.ContactType.Twitter.name()))
		    {
			    twitterUrl = contactPoint.getUrl();
		    }
	    }

	    Collection<MYTDbPotentialAction> potentialActions = new ArrayList<>();
	    for (MYTJsonPotentialAction potentialAction : mytJsonCollectionItem.getPotentialActions())
	    {
		    potentialActions.add(new MYTDbPotentialAction(potentialAction));
	    }
	    this.potentialActions = potentialActions;

	    // Each category string gets a new MYTDbCategory and a join that holds this item. All other
	    // fields are already set at that point, so the join sees a fully populated item except for
	    // categories.
	    Collection<MYTDbCollectionItemCategoryJoin> categories = new ArrayList<>();
	    for (String categoryString : mytJsonCollectionItem.getCategories())
	    {
		    MYTDbCategory category = new MYTDbCategory(categoryString);
		    MYTDbCollectionItemCategoryJoin join = new MYTDbCollectionItemCategoryJoin(this, category);
		    categories.add(join);
	    }
	    this.categories = categories;
    }

    //#########################################
    // MYTCollectionItem overrides and interface
    //#########################################
    @Override
    public String getContext()
    {
        return context;
    }

    @Override
    public String getType()
    {
        return type;
    }

    @Override
    public String getDeletedAt()
    {
        return deletedAt;
    }

    @Override
    public List<MYTJsonContactPoint> getContactPoints()
    {
        return null;
    }

	/**
	 * Returns an empty list rather than null when the collection has not been loaded or set, so
	 * callers can use size() and get(0) directly.
	 */
	@Override
	public List<MYTDbMediaObject> getMediaObjects()
	{
		if (mediaObjects == null)
		{
			return new ArrayList<>();
		}
		return new ArrayList<>(mediaObjects);
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    @Override
    public String getUpdatedAt()
    {
        return updatedAt;
    }

	@Override
	public List<MYTDbPotentialAction> getPotentialActions()
	{
		if (potentialActions == null)
		{
			return new ArrayList<>();
		}
		return new ArrayList<>(potentialActions);
	}

	@Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getCreatedAt()
    {
        return createdAt;
    }

    @Override
    public Double getLongitude()
    {
        return longitude;
    }

    @Override
    public Double getLatitude()
    {
        return latitude;
    }

	@Override
	public String getAddress()
	{
		return address;
	}

	/**
	 * Uses the same null-to-empty copy rule as getMediaObjects.
	 */
	public List<MYTDbCollectionItemCategoryJoin> getCategories()
	{
		if (categories == null)
		{
			return new ArrayList<>();
		}
		return new ArrayList<>(categories);
	}

	public String getFacebookUrl()
	{
		return facebookUrl;
	}

	public String getTwitterUrl()
	{
		return twitterUrl;
	}

	public String getEmail()
	{
		return email;
	}

	public String getWebsite()
	{
		return website;
	}

	public String getPhone()
	{
		return phone;
	}

	@SuppressWarnings("unused")
    public void setCollection(MYTDbCollection collection)
    {
        this.collection = collection;
    }

    //###############################
    // Setters
    //###############################

	@SuppressWarnings("unused")
    public void setId(Integer id)
    {
        this.id = id;
    }

	@SuppressWarnings("unused")
    public void setDescription(String description)
    {
        this.description = description;
    }

	@SuppressWarnings("unused")
    public void setName(String name)
    {
        this.name = name;
    }

	@SuppressWarnings("unused")
    public void setLatitude(Double latitude)
    {
        this.latitude = latitude;
    }

	@SuppressWarnings("unused")
    public void setLongitude(Double longitude)
    {
        this.longitude = longitude;
    }

	@SuppressWarnings("unused")
    public void setMediaObjects(Collection<MYTDbMediaObject> mediaObjects)
    {
        this.mediaObjects = mediaObjects;
    }

	/**
	 * Uses the first media object in _id order, or returns null when there are none. For example,
	 * with three media objects it returns index 0's list URL. Each getMediaObjects call makes a
	 * separate copy.
	 */
	public String getCollectionListImageUrl()
	{
		return getMediaObjects().size() > 0 ? getMediaObjects().get(0).getCollectionListUrl() : null;
	}

	public String getCollectionDetailsImageUrl()
	{
		// Same rule as getCollectionListImageUrl, but it returns the first media object's gallery
		// browse URL.
		return getMediaObjects().size() > 0 ? getMediaObjects().get(0).getGalleryBrowseUrl() : null;
	}

	//###############################
    // Helper methods
    //###############################
	public boolean hasLocation()
	{
		// Both coordinates must be non-null. A value of 0.0 still counts as a location.
		return latitude != null && longitude != null;
	}

	public boolean hasFacebook()
	{
		// TextUtils.isEmpty is true for both null and "", so either one counts as having no
		// Facebook link.
		return !TextUtils.isEmpty(getFacebookUrl());
	}

	public boolean hasTwitter()
	{
		return !TextUtils.isEmpty(getTwitterUrl());
	}

	public boolean hasWebsite()
	{
		return !TextUtils.isEmpty(getWebsite());
	}

	public boolean hasEmail()
	{
		return !TextUtils.isEmpty(getEmail());
	}

	public boolean hasPhone()
	{
		return !TextUtils.isEmpty(getPhone());
	}

	public boolean hasAddress()
	{
		return !TextUtils.isEmpty(getAddress());
	}

	public boolean hasPotentialAction()
	{
		// getPotentialActions never returns null, so this checks only whether any actions exist.
		return !JSAArrayUtil.isEmpty(getPotentialActions());
	}

	public boolean hasDescription()
	{
		return !TextUtils.isEmpty(getDescription());
	}

	//##############################################
	// Parcelable overrides and static Creator field
	//##############################################
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// writeValue keeps a null Integer or Double, and writeString accepts null. Categories and
		// the parent collection are not written.
		dest.writeValue(id);
		dest.writeString(context);
		dest.writeString(type);
		dest.writeString(deletedAt);
		dest.writeString(updatedAt);
		// Writes the media object and potential action copies, which are empty when these
		// collections are null, so the reader always gets a list back.
		dest.writeTypedList(getMediaObjects());
		dest.writeTypedList(getPotentialActions());
		dest.writeString(description);
		dest.writeString(name);
		dest.writeString(createdAt);
		dest.writeValue(latitude);
		dest.writeValue(longitude);
		dest.writeString(address);
		dest.writeString(facebookUrl);
		dest.writeString(twitterUrl);
		dest.writeString(website);
		dest.writeString(phone);
		dest.writeString(email);
	}

	/**
	 * Reads values in exactly the order writeToParcel wrote them, and any change to one must be
	 * mirrored in the other. The media objects and potential actions come back as plain ArrayLists
	 * rather than ORMLite collections, and categories stay null, so getCategories returns an empty
	 * list.
	 */
	private MYTDbCollectionItem(Parcel in)
	{
		id = (Integer) in.readValue(Integer.class.getClassLoader());
		context = in.readString();
		type = in.readString();
		deletedAt = in.readString();
		updatedAt = in.readString();
		mediaObjects = in.createTypedArrayList(MYTDbMediaObject.CREATOR);
		potentialActions = in.createTypedArrayList(MYTDbPotentialAction.CREATOR);
		description = in.readString();
		name = in.readString();
		createdAt = in.readString();
		latitude = (Double) in.readValue(Double.class.getClassLoader());
		longitude = (Double) in.readValue(Double.class.getClassLoader());
		address = in.readString();
		facebookUrl = in.readString();
		twitterUrl = in.readString();
		website = in.readString();
		phone = in.readString();
		email = in.readString();

	}

	/**
	 * Android uses this static CREATOR to rebuild items and arrays of items from a Parcel.
	 */
	public static final Parcelable.Creator<MYTDbCollectionItem> CREATOR = new Parcelable.Creator<MYTDbCollectionItem>()
	{
		public MYTDbCollectionItem createFromParcel(Parcel in)
		{
			return new MYTDbCollectionItem(in);
		}

		public MYTDbCollectionItem[] newArray(int size)
		{
			return new MYTDbCollectionItem[size];
		}
	};
}
