package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTPotentialAction;
import com.alsanix.android.server.model.MYTJsonPotentialAction;

/**
 * Local database POJO for the collection potential action table.
 */
@DatabaseTable(tableName = "COLLECTION_POTENTIAL_ACTION_TABLE")
public class MYTDbPotentialAction implements MYTPotentialAction, Parcelable {

	/**
	 * Column names are shared with queries elsewhere; renaming a value changes the stored schema.
	 */
	public static final String ID_COLUMN = "_id";
	public static final String TYPE_COLUMN = "type";
	public static final String URL_COLUMN = "url";
	public static final String COLLECTION_ITEM_COLUMN = "collection_item";

	/** Local identifier for this item, generated locally. */
	@DatabaseField(columnName = ID_COLUMN, generatedId = true)
	private Integer id;

	/** The type of action. */
	@DatabaseField(columnName = TYPE_COLUMN)
	private String type;

	/** The URL of the action. */
	@DatabaseField(columnName = URL_COLUMN)
	private String url;

	/** Reference to the parent collection entry. */
	@DatabaseField(columnName = COLLECTION_ITEM_COLUMN, foreign = true)
	private transient MYTDbCollectionItem collectionItem;

	/**
	 * Default constructor that necessary for ORMLite.
	 */
	public MYTDbPotentialAction() {
	}

	/**
	 * Initializes fields in the object.
	 *
	 * @param potentialAction
	 *            The server response data.
	 */
	public MYTDbPotentialAction(MYTJsonPotentialAction potentialAction) {
		// Only type and url are copied; the local id is generated when the row is inserted.
		this.type = potentialAction.getType();
		this.url = potentialAction.getUrl();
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
	 * Sets the collection item.
	 *
	 * @param collectionItem
	 *            The collection item.
	 */
	public void setCollectionItem(MYTDbCollectionItem collectionItem) {
		this.collectionItem = collectionItem;
	}

	/**
	 * The write order must match the read order in the Parcel constructor; id uses writeValue so a
	 * null id survives.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(this.id);
		dest.writeString(this.type);
		dest.writeString(this.url);
	}

	/**
	 * Reads in the same order as writeToParcel. The transient parent collection item is not
	 * restored and stays null.
	 */
	private MYTDbPotentialAction(Parcel in) {
		this.id = (Integer) in.readValue(Integer.class.getClassLoader());
		this.type = in.readString();
		this.url = in.readString();
	}

	/**
	 * Required by Parcelable for rebuilding instances from a Parcel.
	 */
	public static final Parcelable.Creator<MYTDbPotentialAction> CREATOR = new Parcelable.Creator<MYTDbPotentialAction>() {
		public MYTDbPotentialAction createFromParcel(Parcel source) {
			return new MYTDbPotentialAction(source);
		}

		public MYTDbPotentialAction[] newArray(int size) {
			return new MYTDbPotentialAction[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
