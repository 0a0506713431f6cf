/*
 * Holds one tour or group of tours as read from JSON via Jackson, XML via Simple and the ORMLite
 * TOUR_TABLE, and moves it between Android components through Parcel and Java serialization.
 * Lazily built runtime lists expose the top-level stops, sub-tours and polylines taken from the
 * ORM collections, and stay fixed once built. getCurrentState combines the transient download
 * flags, price, coupons and purchase records into one TourState for the UI, checking deletion
 * first. The formatting helpers turn durations, distance, price and file sizes into display
 * strings using the application context. writeToParcel and the Parcel constructor must keep the
 * same field order, and writeObject and readObject carry sub-tours as a plain list.
 */
package com.alsanix.android.eo.object;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTTourUtil;
import com.alsanix.android.util.MYTUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Tour EO.
 */
@DatabaseTable(tableName = "TOUR_TABLE")
@Root(name = "tour", strict = false)
public class MYTTour implements Serializable, Parcelable, Comparable<MYTTour> {

    private static final long serialVersionUID = 8036160321670998470L;

    /**
     * Rebuilds a tour through the private Parcel constructor, which reads fields in exactly the
     * order writeToParcel writes them.
     */
    public static Parcelable.Creator<MYTTour> CREATOR = new Parcelable.Creator<MYTTour>() {
        public MYTTour createFromParcel(Parcel source) {
            return new MYTTour(source);
        }

        public MYTTour[] newArray(int size) {
            return new MYTTour[size];
        }
    };
    public static final String PRIMARY_KEY_COLUMN = "primary_key";
    public static final String ID_COLUMN = "id";
    public static final String TYPE_COLUMN = "type";
    public static final String TYPE_TOUR = "tour";
    public static final String TYPE_GROUP = "group";
    public static final String VERSION_GROUP_ID_COLUMN = "version_group_id";
    public static final String NAME_COLUMN = "name";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String DESCRIPTION_UNFORMATTED_COLUMN = "description_unformatted";
    public static final String LENGTH_MINUTES_COLUMN = "length_minutes";
    public static final String LENGTH_HOURS_COLUMN = "length_hours";
    public static final String LENGTH_DAYS_COLUMN = "length_days";
    public static final String POINT_COUNT_COLUMN = "point_count";
    public static final String AUDIO_COUNT_COLUMN = "audio_attachment_count";
    public static final String VIDEO_COUNT_COLUMN = "video_and_youtube_attachment_count";
    public static final String HAS_AUDIO_COLUMN = "has_audio";
    public static final String CURRENT_VERSION_COLUMN = "current_version";
    public static final String LATEST_VERSION_COLUMN = "latest_version";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String LANGUAGE_RTL_COLUMN = "language_rtl";
    public static final String PRICE_COLUMN = "price";
    public static final String TOUR_TYPE_COLUMN = "tour_type";
    public static final String TOUR_SUB_TYPE_COLUMN = "tour_sub_type";
    public static final String HAS_COUPONS_COLUMN = "has_coupons";
    public static final String USED_COUPON_COLUMN = "used_coupon";
    public static final String DOWNLOADED_COLUMN = "downloaded";
    public static final String POSITION_COLUMN = "position";
    public static final String DISTANCE_COLUMN = "distance";
    public static final String DISTANCE_IS_RETURN_COLUMN = "distance_is_return";
    public static final String GEOFENCES_ENABLED_COLUMN = "geofences_enabled_column";
    public static final String AUTO_PLAY_STOP_AUDIO_COLUMN = "auto_play_stop_audio_column";
    public static final String LENGTH_MINUTES_MAX_COLUMN = "length_minutes_max";
    public static final String LENGTH_HOURS_MAX_COLUMN = "length_hours_max";
    public static final String LENGTH_DAYS_MAX_COLUMN = "length_days_max";
    public static final String ACCENT_COLOR_COLUMN = "accent_color_column";
    public static final String PAGE_BACKGROUND_COLOR_COLUMN = "page_background_color_column";
    public static final String TITLE_BAR_COLOR_COLUMN = "title_bar_color_column";
    public static final String TEXT_COLOR_COLUMN = "text_color_column";
    public static final String DOWNLOAD_BUTTON_COLOR_COLUMN = "download_button_color_column";
    public static final String START_BUTTON_COLOR_COLUMN = "start_button_color_column";
    public static final String DELETE_BUTTON_COLOR_COLUMN = "delete_button_color_column";
    public static final String COUPON_BUTTON_COLOR_COLUMN = "coupon_button_color_column";
    public static final String USE_APP_COLOR_SCHEME = "use_app_color_scheme";
    public static final String SIZE_COLUMN = "size";
    public static final String UPDATE_SIZE_COLUMN = "update_size";
    public static final String CURRENT_SIZE_COLUMN = "current_size";
    public static final String THUMB_IMAGE_SMALL_COLUMN = "thumb_image_small_column";
    public static final String THUMB_IMAGE_MEDIUM_COLUMN = "thumb_image_medium_column";
    public static final String THUMB_IMAGE_LARGE_COLUMN = "thumb_image_large_column";
    public static final String HEADER_IMAGE_PORTRAIT_COLUMN = "header_image_portrait_column";
    public static final String HEADER_IMAGE_LANDSCAPE_COLUMN = "header_image_landscape_column";
    public static final String HEADER_IMAGE_PHONE_COLUMN = "header_image_phone_column";
    public static final String PREVIEW_MAP_URL_COLUMN = "preview_map_url";
    public static final String ZOOM_MIN_COLUMN = "zoom_min";
    public static final String ZOOM_MAX_COLUMN = "zoom_max";
    public static final String MAP_TYPE_COLUMN = "map_type";
    public static final String TILE_FILE_EXTENSION = "tile_file_extension";
    public static final String RELATED_STOPS_COLUMN = "related_stops";
    public static final String RELATED_TOURS_COLUMN = "related_tours";
    public static final String RELATED_POLYLINES_COLUMN = "related_polylines";
    public static final String PARENT_TOUR_COLUMN = "parent_tour";
    public static final String PARENT_TOUR_ID_COLUMN = "parent_tour_id";
    private static final String KEYPAD_ENABLED_COLUMN = "keypad_enabled";
    private static final String KEYPAD_NUM_DIGITS_COLUMN = "keypad_num_digits";
    private static final String AUDIO_PREVIEW = "audio_preview";
    /**
     * Remote identifier from the JSON feed; it is separate from mPrimaryKey, which the database
     * generates locally.
     */
    @JsonProperty("id")
    @DatabaseField(columnName = ID_COLUMN)
    public int mID;
    /**
     * Compared with TYPE_TOUR and TYPE_GROUP in isTour and isGroup, which call equals on it and so
     * need it to be non-null.
     */
    @JsonProperty("type")
    @DatabaseField(columnName = TYPE_COLUMN)
    public String mType;
    /**
     * Used to build the store SKU in getSku, for example 42 gives a suffix of ".tour_42".
     */
    @JsonProperty("version_group_id")
    @DatabaseField(columnName = VERSION_GROUP_ID_COLUMN)
    public int mVersionGroupID;
    @JsonProperty("name")
    @DatabaseField(columnName = NAME_COLUMN)
    public String mName;
    @JsonProperty("formatted_description")
    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    public String mDescriptionFormatted;
    /**
     * Together with hours and days this is the minimum duration; the *Max fields further down hold
     * the upper bound used by getFormattedTourDurationRange.
     */
    @JsonProperty("length_minutes")
    @DatabaseField(columnName = LENGTH_MINUTES_COLUMN)
    public int mLengthMinutes;
    @JsonProperty("length_hours")
    @DatabaseField(columnName = LENGTH_HOURS_COLUMN)
    public int mLengthHours;
    @JsonProperty("length_days")
    @DatabaseField(columnName = LENGTH_DAYS_COLUMN)
    public int mLengthDays;
    @JsonProperty("stop_count")
    @DatabaseField(columnName = POINT_COUNT_COLUMN)
    public int mPointCount;
    @JsonProperty("has_audio")
    @DatabaseField(columnName = HAS_AUDIO_COLUMN)
    public boolean mHasAudio;
    /**
     * Has no JSON mapping, so it is only set locally; isUpdateAvailable compares it with
     * mLatestVersion from the feed.
     */
    @DatabaseField(columnName = CURRENT_VERSION_COLUMN)
    public double mCurrentVersion;
    @JsonProperty("version")
    @DatabaseField(columnName = LATEST_VERSION_COLUMN)
    public double mLatestVersion;
    @JsonProperty("latitude")
    @DatabaseField(columnName = LATITUDE_COLUMN)
    public double mLatitude;
    @JsonProperty("longitude")
    @DatabaseField(columnName = LONGITUDE_COLUMN)
    public double mLongitude;
    @JsonProperty("language_start_from_right")
    @DatabaseField(columnName = LANGUAGE_RTL_COLUMN)
    public boolean mLanguageRTL;
    /**
     * Kept as text because the feed may send a number, zero or a non-numeric label; isPurchasable
     * and getFormattedPrice each parse it.
     */
    @JsonProperty("price")
    @DatabaseField(columnName = PRICE_COLUMN)
    public String mPrice;
    @JsonProperty("has_coupons")
    @DatabaseField(columnName = HAS_COUPONS_COLUMN)
    public boolean mHasCoupons;
    @JsonProperty("used_coupon")
    @DatabaseField(columnName = USED_COUPON_COLUMN)
    public boolean mUsedCoupons;
    /**
     * Database-only flag; getCurrentState and getPolylines both depend on it.
     */
    @DatabaseField(columnName = DOWNLOADED_COLUMN)
    public boolean mDownloaded;
    /**
     * Sort key for compareTo and the order column for the eager sub-tour and stop collections.
     */
    @JsonProperty("position")
    @DatabaseField(columnName = POSITION_COLUMN)
    public int mPosition;
    /**
     * Full download size in bytes; getUpdateSize subtracts mCurrentSize from it when a newer
     * version exists.
     */
    @DatabaseField(columnName = SIZE_COLUMN)
    public long mSize;
    @DatabaseField(columnName = UPDATE_SIZE_COLUMN)
    public long mUpdateSize;
    @DatabaseField(columnName = CURRENT_SIZE_COLUMN)
    public long mCurrentSize;
    @JsonProperty("image_square")
    @DatabaseField(columnName = THUMB_IMAGE_SMALL_COLUMN)
    public String mThumbImageSmall;
    @JsonProperty("cover_image_small_url")
    @DatabaseField(columnName = THUMB_IMAGE_MEDIUM_COLUMN)
    public String mThumbImageMedium;
    @JsonProperty("image_large")
    @DatabaseField(columnName = THUMB_IMAGE_LARGE_COLUMN)
    public String mThumbImageLarge;
    @DatabaseField(columnName = HEADER_IMAGE_PORTRAIT_COLUMN)
    public String mHeaderImagePortrait;
    @DatabaseField(columnName = HEADER_IMAGE_LANDSCAPE_COLUMN)
    public String mHeaderImageLandscape;
    @DatabaseField(columnName = HEADER_IMAGE_PHONE_COLUMN)
    public String mHeaderImagePhone;
    @DatabaseField(columnName = PREVIEW_MAP_URL_COLUMN)
    public String mPreviewMapUrl;
    @DatabaseField(columnName = ZOOM_MIN_COLUMN)
    @Element(name = "zoom-min", required = false)
    public int mZoomMin;
    @DatabaseField(columnName = ZOOM_MAX_COLUMN)
    @Element(name = "zoom-max", required = false)
    public int mZoomMax;
    @DatabaseField(columnName = MAP_TYPE_COLUMN)
    @Element(name = "map-type", required = false)
    public String mMapType;
    @DatabaseField(columnName = TILE_FILE_EXTENSION)
    public String mTileFileExtension;
    @JsonProperty("audio_attachment_count")
    @DatabaseField(columnName = AUDIO_COUNT_COLUMN)
    public int mAudioCount;
    @JsonProperty("video_and_youtube_attachment_count")
    @DatabaseField(columnName = VIDEO_COUNT_COLUMN)
    public int mVideoCount;
    /**
     * Eagerly loaded child tours ordered by position; getTours copies them into a cached list, and
     * readObject replaces this field with the list written by writeObject.
     */
    @JsonProperty("items")
    @ForeignCollectionField(columnName = RELATED_TOURS_COLUMN, eager = true, orderColumnName = POSITION_COLUMN)
    public Collection<MYTTour> mRelatedSubTours;
    @DatabaseField(columnName = PAGE_BACKGROUND_COLOR_COLUMN)
    public String mPageBackgroundColor;
    @DatabaseField(columnName = TITLE_BAR_COLOR_COLUMN)
    public String mTitleBarColor;
    @DatabaseField(columnName = TEXT_COLOR_COLUMN)
    public String mTextColor;
    @DatabaseField(columnName = ACCENT_COLOR_COLUMN)
    public String mAccentColor;
    @DatabaseField(columnName = DOWNLOAD_BUTTON_COLOR_COLUMN)
    public String mDownloadButtonColor;
    @DatabaseField(columnName = START_BUTTON_COLOR_COLUMN)
    public String mStartButtonColor;
    @DatabaseField(columnName = DELETE_BUTTON_COLOR_COLUMN)
    public String mDeleteButtonColor;
    @DatabaseField(columnName = COUPON_BUTTON_COLOR_COLUMN)
    public String mCouponButtonColor;
    @DatabaseField(columnName = USE_APP_COLOR_SCHEME)
    public boolean mUseAppColorScheme;
    /**
     * When true the distance is for a loop; the value is only exposed through isDistanceIsReturn
     * and is not used in formatting here.
     */
    @JsonProperty("distance_loop")
    @DatabaseField(columnName = DISTANCE_IS_RETURN_COLUMN)
    private boolean mDistanceIsReturn;
    /**
     * Held in metres; getFormattedDistance divides by 1000 before formatting.
     */
    @JsonProperty("distance")
    @DatabaseField(columnName = DISTANCE_COLUMN)
    private double mDistance;
    @JsonProperty("length_minutes_max")
    @DatabaseField(columnName = LENGTH_MINUTES_MAX_COLUMN)
    private int mLengthMinutesMax;
    @JsonProperty("length_hours_max")
    @DatabaseField(columnName = LENGTH_HOURS_MAX_COLUMN)
    private int mLengthHoursMax;
    @JsonProperty("length_days_max")
    @DatabaseField(columnName = LENGTH_DAYS_MAX_COLUMN)
    private int mLengthDaysMax;
    @JsonProperty("tour_type")
    @DatabaseField(columnName = TOUR_TYPE_COLUMN)
    private String mTourType;
    @JsonProperty("tour_sub_type")
    @DatabaseField(columnName = TOUR_SUB_TYPE_COLUMN)
    private String mTourSubType;
    /**
     * Boxed so that null can mean never set; the setter takes a primitive, so once it has been set
     * it cannot be cleared through it.
     */
    @DatabaseField(columnName = GEOFENCES_ENABLED_COLUMN)
    public Boolean mGeofencesEnabled;
    @DatabaseField(columnName = AUTO_PLAY_STOP_AUDIO_COLUMN)
    public Boolean mAutoPlayStopAudio;
    @DatabaseField(columnName = KEYPAD_ENABLED_COLUMN)
    @Element(name = "keypad-entry-enabled", required = false)
    public boolean mKeypadEnabled;
    @DatabaseField(columnName = KEYPAD_NUM_DIGITS_COLUMN)
    @Element(name = "keypad-num-digits", required = false)
    public int mKeypadNumDigits;
    @JsonProperty("audio_preview")
    @DatabaseField(columnName = AUDIO_PREVIEW)
    public String mAudioUrl;
    @JsonProperty("description")
    @DatabaseField(columnName = DESCRIPTION_UNFORMATTED_COLUMN)
    public String mDescriptionUnformatted;

    /**
     * The JSON-only groups below are not stored in the database and are not written to the Parcel.
     */
    @JsonProperty("colors")
    public ColorsData mColorsData;
    @JsonProperty("images")
    public ImagesData mImagesData;
    @JsonProperty("android")
    public PlatformData mPlatformData;
    /**
     * The three transient progress flags below are not database columns; callers set them and
     * getDownloadedState reads them in a fixed priority.
     */
    private boolean mDownloading;
    private boolean mInitialisingDownload;
    private boolean mInstalling;
    // Database
    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    public int mPrimaryKey;

    @DatabaseField(columnName = PARENT_TOUR_ID_COLUMN)
    public int mParentTourId;

    // Database
    @DatabaseField(columnName = PARENT_TOUR_COLUMN, foreign = true)
    public transient MYTTour mParentTour;

    // Database
    @ForeignCollectionField(columnName = RELATED_STOPS_COLUMN, eager = false, orderColumnName = POSITION_COLUMN)
    public transient Collection<MYTTourStop> mRelatedTourStops;

    // Database
    @ForeignCollectionField(columnName = RELATED_POLYLINES_COLUMN, eager = false)
    public transient Collection<MYTPolyline> mRelatedPolylines;

    // Runtime
    private transient List<MYTTourStop> mTourStops;

    // Runtime
    private transient List<MYTTour> mTours;

    // Runtime
    private transient List<MYTPolyline> mPolylines;

    // Runtime
    private boolean mDeleting;

    @JSAKeep
    public MYTTour() {
        super();
        // ORMLite requires an empty constructor for use in building POJO's and DAO's
    }

    /**
     * Each read must mirror the matching write in writeToParcel, in type and position; adding a
     * field to one without the other shifts every later value.
     */
    private MYTTour(Parcel parcel) {
        super();
        mPrimaryKey = parcel.readInt();
        mID = parcel.readInt();
        mType = parcel.readString();
        mVersionGroupID = parcel.readInt();
        mName = parcel.readString();
        mDescriptionFormatted = parcel.readString();
        mLengthMinutes = parcel.readInt();
        mLengthHours = parcel.readInt();
        mLengthDays = parcel.readInt();
        mPointCount = parcel.readInt();
        mHasAudio = parcel.readByte() != 0;
        mCurrentVersion = parcel.readDouble();
        mLatestVersion = parcel.readDouble();
        mLatitude = parcel.readDouble();
        mLongitude = parcel.readDouble();
        mLanguageRTL = parcel.readByte() != 0;
        mPrice = parcel.readString();
        mHasCoupons = parcel.readByte() != 0;
        mUsedCoupons = parcel.readByte() != 0;
        mPosition = parcel.readInt();
        mSize = parcel.readLong();
        mUpdateSize = parcel.readLong();
        mCurrentSize = parcel.readLong();
        mThumbImageSmall = parcel.readString();
        mThumbImageMedium = parcel.readString();
        mThumbImageLarge = parcel.readString();
        mHeaderImagePortrait = parcel.readString();
        mHeaderImageLandscape = parcel.readString();
        mHeaderImagePhone = parcel.readString();
        mPreviewMapUrl = parcel.readString();
        mDownloaded = parcel.readByte() != 0;
        mDownloading = parcel.readByte() != 0;
        mInitialisingDownload = parcel.readByte() != 0;
        mInstalling = parcel.readByte() != 0;
        mZoomMin = parcel.readInt();
        mZoomMax = parcel.readInt();
        mMapType = parcel.readString();
        mTileFileExtension = parcel.readString();
        mAudioCount = parcel.readInt();
        mVideoCount = parcel.readInt();
        // Sub-tours travel as an untyped array, using this class's loader so each element is
        // rebuilt through CREATOR.
        mRelatedSubTours = parcel.readArrayList(MYTTour.class.getClassLoader());
        mPageBackgroundColor = parcel.readString();
        mTitleBarColor = parcel.readString();
        mTextColor = parcel.readString();
        mAccentColor = parcel.readString();
        mDownloadButtonColor = parcel.readString();
        mStartButtonColor = parcel.readString();
        mDeleteButtonColor = parcel.readString();
        mCouponButtonColor = parcel.readString();
        // Written with writeValue as a boxed Boolean, so it is read back with readValue rather
        // than readByte to keep the stream aligned.
        mUseAppColorScheme = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        mDistanceIsReturn = parcel.readByte() != 0;
        mDistance = parcel.readDouble();
        mLengthMinutesMax = parcel.readInt();
        mLengthHoursMax = parcel.readInt();
        mLengthDaysMax = parcel.readInt();
        mTourType = parcel.readString();
        mTourSubType = parcel.readString();
        mGeofencesEnabled = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        mAutoPlayStopAudio = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        // Written as a boxed value by writeValue, so the cast matches what writeToParcel produced
        // for the primitive mDeleting.
        mDeleting = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        mKeypadEnabled = parcel.readByte() != 0;
        mKeypadNumDigits = parcel.readInt();
        mAudioUrl = parcel.readString();
        mDescriptionUnformatted = parcel.readString();
    }

    /**
     * Built once on the first call and then reused, so later changes to mRelatedTourStops are not
     * reflected. Sub-stops are skipped, for example related stops A, A1 marked as a sub-stop, and
     * B give the list A, B. Callers receive the cached list itself.
     */
    public List<MYTTourStop> getTourStops() {
        if (mTourStops == null) {
            mTourStops = new ArrayList<>();
            if (!JSAArrayUtil.isEmpty(mRelatedTourStops)) {
                for (MYTTourStop tourStop : mRelatedTourStops) {
                    if (!tourStop.isSubStop()) {
                        mTourStops.add(tourStop);
                    }
                }
            }
        }
        return mTourStops;
    }

    /**
     * Copies the sub-tours once into a cached list; a null or empty collection gives an empty
     * list, never null.
     */
    public List<MYTTour> getTours() {
        if (mTours == null) {
            mTours = new ArrayList<>();
            if (!JSAArrayUtil.isEmpty(mRelatedSubTours)) {
                mTours.addAll(mRelatedSubTours);
            }
        }
        return mTours;
    }

    /**
     * The list is fixed on the first call, so a call made while the tour is not downloaded caches
     * an empty list for the life of this object, even if the tour is downloaded later.
     */
    public List<MYTPolyline> getPolylines() {
        if (mPolylines == null) {
            mPolylines = new ArrayList<>();
            if (isDownloaded() && !JSAArrayUtil.isEmpty(mRelatedPolylines)) {
                mPolylines.addAll(mRelatedPolylines);
            }
        }
        return mPolylines;
    }

    /**
     * Orders by ascending mPosition, for example positions 3 and 5 give -2, so the tour at
     * position 3 sorts first.
     */
    public int compareTo(MYTTour comparator) {
        return this.mPosition - comparator.mPosition;
    }

    public boolean isUpdateAvailable() {
        return mCurrentVersion < mLatestVersion;
    }

    /**
     * Returns the byte difference only when a newer version exists, for example 50,000,000 total
     * and 30,000,000 current gives 20,000,000; otherwise it returns 0. The stored mUpdateSize is
     * not used here.
     */
    public long getUpdateSize() {
        return isUpdateAvailable() ? (mSize - mCurrentSize) : 0;
    }

    public String getFormattedDownloadSize() {
        return Formatter.formatFileSize(MYTApplication.getContext(), mSize);
    }

    /**
     * Gives "downloaded/total" as two formatted sizes when a partial file exists, and an empty
     * string when no file exists or the path lookup throws IOException.
     */
    public String getFormattedResumeDownloadSize() {
        try {
            File file = MYTTourUtil.latestNormativeTourFile(this);
            if (file.exists()) {
                return Formatter.formatFileSize(MYTApplication.getContext(), file.length())
                    + "/"
                    + getFormattedDownloadSize();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reports the length in bytes of the file on disk, or 0 when it is absent or its path cannot
     * be resolved.
     */
    public long getDownloadedSize() {
        try {
            File file = MYTTourUtil.latestNormativeTourFile(this);
            return file.exists() ? file.length() : 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public boolean isGroup() {
        return mType.equals(TYPE_GROUP);
    }

    public boolean isTour() {
        return mType.equals(TYPE_TOUR);
    }

    /**
     * Free means there are no coupons and no chargeable price, so a tour with coupons is never
     * free even at a zero price.
     */
    private boolean isFree() {
        return !mHasCoupons && !isPurchasable();
    }

    /**
     * Null or empty gives false, a numeric zero such as "0" or "0.00" gives false, any other
     * number such as "4.99" gives true, and text that is not a number gives true through the
     * catch.
     */
    public boolean isPurchasable() {
        if (TextUtils.isEmpty(mPrice)) {
            return false;
        }

        try {
            // Tour can come with a price of 0 AND price can also be unparseable
            if (Float.valueOf(mPrice).equals(0.0f)) {
                return false;
            }
        } catch (NumberFormatException e) {
            return true;
        }

        return true;
    }

    public boolean isPurchased() {
        return MYTApplication.getApplicationModel().isTourPurchased(this);
    }

    public String getFormattedPrice() {
        // Only a null price or the exact text "0.0" gives an empty string, so "0" or "0.00" still
        // pass on to the parse below.
        if (mPrice == null || mPrice.equals("0.0")) {
            return "";
        }
        String formattedPrice = mPrice;
        // A numeric price is replaced by "$", for example "4.99" gives "$", while non-numeric text
        // such as a label is returned unchanged.
        try {
            Double.parseDouble(mPrice);
            formattedPrice = "$";
        } catch (NumberFormatException ignored) {
            // Not parseable to a double, so the price is shown as it is
        }
        return formattedPrice;
    }

    @NonNull
    private String getFormattedTourMinDuration() {
        return getFormattedTourDuration(MYTApplication.getContext(), mLengthDays, mLengthHours, mLengthMinutes);
    }

    @NonNull
    private String getFormattedTourMaxDuration() {
        return getFormattedTourDuration(MYTApplication.getContext(), mLengthDaysMax, mLengthHoursMax, mLengthMinutesMax);
    }

    /**
     * If the whole maximum is zero only the minimum is shown, if the whole minimum is zero only
     * the maximum is shown, and otherwise both go into the range resource, for example 30 minutes
     * to 1 hour.
     */
    @NonNull
    public String getFormattedTourDurationRange() {
        if (mLengthDaysMax == 0 && mLengthHoursMax == 0 && mLengthMinutesMax == 0) {
            return getFormattedTourMinDuration();
        } else if (mLengthDays == 0 && mLengthHours == 0 && mLengthMinutes == 0) {
            return getFormattedTourMaxDuration();
        } else {
            return String.format(MYTApplication.getContext().getResources().getString(R.string.start_end_time_range),
                getFormattedTourMinDuration(),
                getFormattedTourMaxDuration());
        }
    }

    /**
     * Builds one duration phrase from the plural resources. Zero in every part gives an empty
     * string. Without days it shows hours, minutes or both joined by a space. With days it shows
     * the days and, if non-zero, ", " and the hours, so minutes are dropped; for example 1 day, 2
     * hours and 30 minutes gives the days and hours phrases only.
     */
    @NonNull
    public static String getFormattedTourDuration(@NonNull Context context, int days, int hours, int minutes) {
        String durationString;
        if (days == 0) {
            if (hours == 0) {
                if (minutes == 0) {
                    return "";
                }
                durationString = context.getResources().getQuantityString(R.plurals.d_minutes, minutes, minutes);
            } else {
                if (minutes == 0) {
                    durationString = context.getResources().getQuantityString(R.plurals.d_hours, hours, hours);
                } else {
                    durationString = context.getResources().getQuantityString(R.plurals.d_hours, hours, hours) + " "
                            + context.getResources().getQuantityString(R.plurals.d_minutes, minutes, minutes);
                }
            }
        } else {
            StringBuilder stringBuilder = new StringBuilder(context.getResources().getQuantityString(R.plurals.d_days, days, days));
            if (hours != 0) {
                stringBuilder.append(", ").append(context.getResources().getQuantityString(R.plurals.d_hours, hours, hours));
            }
            durationString = stringBuilder.toString();
        }
        return durationString;
    }

    /**
     * Same selection as getFormattedTourDurationRange, but it uses the accessibility resources for
     * screen readers.
     */
    @NonNull
    public String getFormattedTourDurationRangeForContentDescription() {
        if (mLengthDaysMax == 0 && mLengthHoursMax == 0 && mLengthMinutesMax == 0) {
            return getFormattedTourMinDurationForContentDescription();
        } else if (mLengthDays == 0 && mLengthHours == 0 && mLengthMinutes == 0) {
            return getFormattedTourMaxDurationForContentDescription();
        } else {
            return String.format(MYTApplication.getContext().getResources().getString(R.string.start_end_time_range_accessibility),
                getFormattedTourMinDurationForContentDescription(),
                getFormattedTourMaxDurationForContentDescription());
        }
    }

    @NonNull
    private String getFormattedTourMinDurationForContentDescription() {
        return getFormattedTourDurationForContentDescription(MYTApplication.getContext(), mLengthDays, mLengthHours, mLengthMinutes);
    }

    @NonNull
    private String getFormattedTourMaxDurationForContentDescription() {
        return getFormattedTourDurationForContentDescription(MYTApplication.getContext(), mLengthDaysMax, mLengthHoursMax, mLengthMinutesMax);
    }

    /**
     * Follows the same branches as getFormattedTourDuration with the accessibility plurals, except
     * that days and hours are joined by a space instead of ", ".
     */
    @NonNull
    private static String getFormattedTourDurationForContentDescription(@NonNull Context context, int days, int hours, int minutes) {
        String durationString;
        if (days == 0) {
            if (hours == 0) {
                if (minutes == 0) {
                    return "";
                }
                durationString = context.getResources().getQuantityString(R.plurals.d_minutes_accessibility, minutes, minutes);
            } else {
                if (minutes == 0) {
                    durationString = context.getResources().getQuantityString(R.plurals.d_hours_accessibility, hours, hours);
                } else {
                    durationString = context.getResources().getQuantityString(R.plurals.d_hours_accessibility, hours, hours) + " "
                            + context.getResources().getQuantityString(R.plurals.d_minutes_accessibility, minutes, minutes);
                }
            }
        } else {
            StringBuilder stringBuilder = new StringBuilder(context.getResources().getQuantityString(R.plurals.d_days_accessibility, days, days));
            if (hours != 0) {
                stringBuilder.append(" ").append(context.getResources().getQuantityString(R.plurals.d_hours_accessibility, hours, hours));
            }
            durationString = stringBuilder.toString();
        }
        return durationString;
    }

    @NonNull
    public String getFormattedDistance(boolean isMetric) {
        // A distance of exactly zero is treated as unknown and gives an empty string.
        if (mDistance == 0) {
            return "";
        }

        // Distance is in Metres, convert to Kilometres
        Double distanceKm = mDistance / 1000;

        if (isMetric) {
            return String.format(MYTApplication.getContext().getString(R.string._d_km), distanceKm);
        } else {
            // The kilometre value goes through its string form to a float before the conversion
            // helper is applied.
            float distanceMi = MYTUtil.convertKMToMI(Float.parseFloat(distanceKm.toString()));
            return String.format(MYTApplication.getContext().getString(R.string._d_mi), distanceMi);
        }
    }

    /**
     * Counts only top-level stops whose stop number is above zero. For example five top-level
     * stops, two of them numbered 0, give 3 here, while getPositionCount gives 5.
     */
    public int getStopCount() {
        int stopCount = 0;

        for (MYTTourStop stop : getTourStops()) {
            if (stop.getStopNumber() > 0) {
                stopCount++;
            }
        }

        return stopCount;
    }

    public int getPositionCount() {
        return getTourStops().size();
    }

    /**
     * Requires at least one top-level stop; an empty list makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    public MYTTourStop getLastStop() {
        return getTourStops().get(getTourStops().size() - 1);
    }

    /**
     * Matches by position, not by identity, so any stop that shares the last stop's position
     * counts as last.
     */
    public boolean isLastStop(MYTTourStop stop) {
        return stop.getPosition() == getLastStop().getPosition();
    }

    /**
     * Checks run in priority order: deletion first, then a finished download, then any case that
     * grants access (free, purchased, used coupon or a region tour), which all defer to the
     * progress flags in getDownloadedState. Only tours with no access fall through to the store
     * states. For example coupons with price "2.99" give COUPON_AND_PURCHASABLE, coupons with
     * price "0" give COUPON_ONLY, and no coupons with a non-numeric price give PURCHASABLE_ONLY.
     */
    public TourState getCurrentState(boolean isRegionTour) {
        if (isDeleting()) {
            return TourState.DELETING;
        } else if (isDownloaded()) {
            return TourState.STARTABLE;
        } else if (isFree()) {
            return getDownloadedState();
        } else if (isPurchased()) {
            return getDownloadedState();
        } else if (mUsedCoupons) {
            return getDownloadedState();
        } else if (isRegionTour) {
            return getDownloadedState();
        } else {
            if (mHasCoupons && isPurchasable()) {
                return TourState.COUPON_AND_PURCHASABLE;
            } else if (mHasCoupons) {
                return TourState.COUPON_ONLY;
            } else {
                return TourState.PURCHASABLE_ONLY;
            }
        }
    }

    /**
     * Initialising outranks installing, which outranks downloading; if none is set, a partial file
     * on disk gives RESUME_DOWNLOAD and no file gives DOWNLOADABLE.
     */
    private TourState getDownloadedState() {
        if (isInitialisingDownload()) {
            return TourState.INITIALISING_DOWNLOAD;
        } else if (isDownloaded()) {
            return TourState.STARTABLE;
        } else if (isInstalling()) {
            return TourState.INSTALLING;
        } else if (isDownloading()) {
            return TourState.DOWNLOADING;
        } else if (canResumeDownload()) {
            return TourState.RESUME_DOWNLOAD;
        } else {
            return TourState.DOWNLOADABLE;
        }
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public void setDownloading(boolean downloading) {
        mDownloading = downloading;
    }

    public boolean isInitialisingDownload() {
        return mInitialisingDownload;
    }

    public void setInitialisingDownload(boolean isInitialisingDownload) {
        mInitialisingDownload = isInitialisingDownload;
    }

    public boolean isInstalling() {
        return mInstalling;
    }

    public void setInstalling(boolean installing) {
        mInstalling = installing;
    }

    public void setDeleting(boolean deleting) {
        mDeleting = deleting;
    }

    private boolean isDeleting() {
        return mDeleting;
    }

    /**
     * Any exception while resolving or checking the file is printed and treated as nothing to
     * resume.
     */
    public boolean canResumeDownload() {
        try {
            return MYTTourUtil.latestNormativeTourFile(this).exists();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the partial or latest tour file if it exists; failures are only printed.
     */
    public boolean deleteExistingZipFile() {
        try {
            File file = MYTTourUtil.latestNormativeTourFile(this);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Combines the lower-cased app package name with the version group, for example package
     * com.example.app and group 42 give "com.example.app.tour_42".
     */
    public String getSku() {
        PackageInfo pInfo = JSAApplicationUtil.getAppPackageInfo(MYTApplication.getContext());
        return (pInfo.packageName.toLowerCase() + ".tour_" + mVersionGroupID);
    }

    /**
     * Returns the pair as (minimum, maximum) zoom, taken directly from the stored values.
     */
    public Pair<Integer, Integer> getZoomLimits() {
        return new Pair<>(mZoomMin, mZoomMax);
    }

    public double getDistance() {
        return mDistance;
    }

    public boolean isDistanceIsReturn() {
        return mDistanceIsReturn;
    }

    @Nullable
    public Boolean isGeofencesEnabled() {
        return mGeofencesEnabled;
    }

    public void setGeofencesEnabled(boolean enabled) {
        mGeofencesEnabled = enabled;
    }

    public boolean isKeypadEnabled() {
        return mKeypadEnabled;
    }

    public int getKeypadNumDigits() {
        return mKeypadNumDigits;
    }

    @Nullable
    public Boolean isAutoPlayStopAudio() {
        return mAutoPlayStopAudio;
    }

    public void setAutoPlayStopAudio(boolean auto) {
        mAutoPlayStopAudio = auto;
    }

    public int getLengthMinutesMax() {
        return mLengthMinutesMax;
    }

    public int getLengthHoursMax() {
        return mLengthHoursMax;
    }

    public int getLengthDaysMax() {
        return mLengthDaysMax;
    }

    /**
     * An empty or null id gives null before the lookup is tried; otherwise the result is whatever
     * TourType.getById returns.
     */
    @Nullable
    public MYTUtil.TourType getTourType() {
        if (TextUtils.isEmpty(mTourType)) {
            return null;
        }
        return MYTUtil.TourType.getById(mTourType);
    }

    @Nullable
    public MYTUtil.WalkingTourSubType getTourSubType() {
        if (TextUtils.isEmpty(mTourSubType)) {
            return null;
        }
        return MYTUtil.WalkingTourSubType.getById(mTourSubType);
    }

    @Nullable
    public String getAudioUrl() {
        return mAudioUrl;
    }

    /**
     * Prefers the formatted description and falls back to the plain one only when the formatted
     * text is null or empty.
     */
    @Nullable
    public String getDescription() {
        if (!TextUtils.isEmpty(mDescriptionFormatted)) {
            return mDescriptionFormatted;
        }
        return mDescriptionUnformatted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes here is the contract for the Parcel constructor. Booleans go as single
     * bytes except for the fields written with writeValue, and the stop, polyline and JSON-group
     * data are not written at all.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mPrimaryKey);
        dest.writeInt(this.mID);
        dest.writeString(this.mType);
        dest.writeInt(this.mVersionGroupID);
        dest.writeString(this.mName);
        dest.writeString(this.mDescriptionFormatted);
        dest.writeInt(this.mLengthMinutes);
        dest.writeInt(this.mLengthHours);
        dest.writeInt(this.mLengthDays);
        dest.writeInt(this.mPointCount);
        dest.writeByte((byte) (this.mHasAudio ? 1 : 0));
        dest.writeDouble(this.mCurrentVersion);
        dest.writeDouble(this.mLatestVersion);
        dest.writeDouble(this.mLatitude);
        dest.writeDouble(this.mLongitude);
        dest.writeByte((byte) (this.mLanguageRTL ? 1 : 0));
        dest.writeString(this.mPrice);
        dest.writeByte((byte) (this.mHasCoupons ? 1 : 0));
        dest.writeByte((byte) (this.mUsedCoupons ? 1 : 0));
        dest.writeInt(this.mPosition);
        dest.writeLong(this.mSize);
        dest.writeLong(this.mUpdateSize);
        dest.writeLong(this.mCurrentSize);
        dest.writeString(this.mThumbImageSmall);
        dest.writeString(this.mThumbImageMedium);
        dest.writeString(this.mThumbImageLarge);
        dest.writeString(this.mHeaderImagePortrait);
        dest.writeString(this.mHeaderImageLandscape);
        dest.writeString(this.mHeaderImagePhone);
        dest.writeString(this.mPreviewMapUrl);
        dest.writeByte((byte) (this.mDownloaded ? 1 : 0));
        dest.writeByte((byte) (this.mDownloading ? 1 : 0));
        dest.writeByte((byte) (this.mInitialisingDownload ? 1 : 0));
        dest.writeByte((byte) (this.mInstalling ? 1 : 0));
        dest.writeInt(this.mZoomMin);
        dest.writeInt(this.mZoomMax);
        dest.writeString(this.mMapType);
        dest.writeString(this.mTileFileExtension);
        dest.writeInt(this.mAudioCount);
        dest.writeInt(this.mVideoCount);
        // Writes the cached sub-tour list rather than the raw collection, so a null collection
        // still goes as an empty array.
        dest.writeArray(this.getTours().toArray());
        dest.writeString(this.mPageBackgroundColor);
        dest.writeString(this.mTitleBarColor);
        dest.writeString(this.mTextColor);
        dest.writeString(this.mAccentColor);
        dest.writeString(this.mDownloadButtonColor);
        dest.writeString(this.mStartButtonColor);
        dest.writeString(this.mDeleteButtonColor);
        dest.writeString(this.mCouponButtonColor);
        dest.writeValue(this.mUseAppColorScheme);
        dest.writeByte((byte) (this.mDistanceIsReturn ? 1 : 0));
        dest.writeDouble(this.mDistance);
        dest.writeInt(this.mLengthMinutesMax);
        dest.writeInt(this.mLengthHoursMax);
        dest.writeInt(this.mLengthDaysMax);
        dest.writeString(this.mTourType);
        dest.writeString(this.mTourSubType);
        dest.writeValue(this.mGeofencesEnabled);
        dest.writeValue(this.mAutoPlayStopAudio);
        dest.writeValue(this.mDeleting);
        dest.writeByte((byte) (this.mKeypadEnabled ? 1 : 0));
        dest.writeInt(this.mKeypadNumDigits);
        dest.writeString(this.mAudioUrl);
        dest.writeString(this.mDescriptionUnformatted);
    }

    /**
     * Writes the normal fields, then the sub-tour list as a separate object that readObject must
     * read back in the same place.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        // Sub-tours are also written as a plain list and read back in readObject
        oos.writeObject(getTours());
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        // Replaces whatever default deserialization produced with the plain list, so the field
        // holds an ArrayList after reading; the transient runtime caches start as null and are
        // rebuilt on first use.
        mRelatedSubTours = (List<MYTTour>) ois.readObject();
    }

    /**
     * The first three values are store states for tours without access, the next six come from
     * download progress or deletion, and STARTABLE means the tour is downloaded.
     */
    public enum TourState {
        PURCHASABLE_ONLY,
        COUPON_AND_PURCHASABLE,
        COUPON_ONLY,
        DOWNLOADABLE,
        INITIALISING_DOWNLOAD,
        DOWNLOADING,
        INSTALLING,
        STARTABLE,
        RESUME_DOWNLOAD,
        DELETING
    }

    /**
     * Image URLs as nested in the JSON "images" object; these are not database columns and are not
     * parcelled.
     */
    public static class ImagesData implements Serializable {
        private static final long serialVersionUID = -5471095397274807282L;

        @JsonProperty("image_square")
        public String mThumbSmall;

        @JsonProperty("image_large")
        public String mThumbLarge;

        @JsonProperty("header_portrait")
        public String mHeaderPortrait;

        @JsonProperty("header_landscape")
        public String mHeaderLandscape;
    }

    /**
     * Colour settings as nested in the JSON "colors" object; the class itself has no database
     * mapping.
     */
    public static class ColorsData implements Serializable {
        private static final long serialVersionUID = 8501677358490764568L;

        @JsonProperty("use_app_color_scheme")
        public boolean mUseAppColorScheme;

        @JsonProperty("page_background")
        public String mPageBackgroundColor;

        @JsonProperty("title_bar")
        public String mTitleBarColor;

        @JsonProperty("text")
        public String mTextColor;

        @JsonProperty("accent")
        public String mAccentColor;

        @JsonProperty("download_button")
        public String mDownloadButtonColor;

        @JsonProperty("start_button")
        public String mStartButtonColor;

        @JsonProperty("delete_button")
        public String mDeleteButtonColor;

        @JsonProperty("coupon_button")
        public String mCouponButtonColor;
    }

    /**
     * Platform-specific JSON values; the sizes here are int, while the stored tour sizes are long.
     */
    public static class PlatformData implements Serializable {
        private static final long serialVersionUID = 8630841685357075044L;

        @JsonProperty("size")
        public int mSize;

        @JsonProperty("update_size")
        public int mUpdateSize;

        @JsonProperty("cover_image_small_url")
        public String mCoverImageSmallUrl;

        @JsonProperty("cover_image_large_url")
        public String mCoverImageLargeUrl;

        @JsonProperty("preview_map_url")
        public String mPreviewMapUrl;
    }
}
