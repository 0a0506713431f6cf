package com.alsanix.android.eo.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTPagerImage;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Encapsulates information about attachments to a tour stop, currently consisting of both URLs to remote video/images
 * as well as files that are downloaded to the local device
 */
@DatabaseTable(tableName = "TOURSTOPATTACHMENT_TABLE")
@SuppressWarnings({"PublicField", "InstanceVariableMayNotBeInitialized"})
@Root(name = "attachment", strict = false)
public class MYTTourStopAttachment implements Serializable, Parcelable, MYTPagerImage {
    // Stored fields are mapped to the columns named below and read from XML elements of the same
    // meaning.
    private static final long serialVersionUID = 4353931282337492237L;

    /**
     * Column for the image caption
     */
    public static final String CAPTION_COLUMN = "caption";

    /**
     * Column for the primary key of the record
     */
    public static final String PRIMARY_KEY_COLUMN = "primary_key";

    /**
     * Column for the ID of the tour stop the record should be associated with
     */
    public static final String TOUR_STOP_ID_COLUMN = "point_id";

    /**
     * Column for the position of the attachment
     */
    public static final String POSITION_COLUMN = "position";

    /**
     * Column for the duration of a youtube video associated with the attachment
     */
    public static final String YOUTUBE_DURATION_COLUMN = "youtube_duration";

    /**
     * Column for attributes of the image
     */
    public static final String IMAGE_ATTRIBUTES_COLUMN = "image_attributes";

    /**
     * Column for the url of the image
     */
    public static final String IMAGE_URL_COLUMN = "image_url";

    /**
     * Column for the youtube video id
     */
    public static final String YOUTUBE_ID_COLUMN = "youtube_id";

    /**
     * Column for the youtube video title
     */
    public static final String YOUTUBE_TITLE_COLUMN = "youtube_title";

    /**
     * Column for the height of the image
     */
    public static final String HEIGHT_COLUMN = "height";

    /**
     * Column for the width of the image
     */
    public static final String WIDTH_COLUMN = "width";

    /**
     * Column for the size of the image
     */
    public static final String SIZE_COLUMN = "size";

    /**
     * Column for the content type of the file
     */
    public static final String CONTENT_TYPE_COLUMN = "content_type";

    /**
     * Column for the filename of the file
     */
    public static final String FILENAME_COLUMN = "filename";

    /**
     * Column for the duration of the audio file
     */
    public static final String AUDIO_DURATION_COLUMN = "audio_duration";

    /**
     * Column for the sync time field
     */
    public static final String SLIDESHOW_SYNC_START_TIME_COLUMN = "slideshow_sync_start_time";

    /**
     * Column for the image description field
     */
    public static final String IMAGE_DESCRIPTION_COLUMN = "image_description";

    /**
     * Node for the TourStop reference
     */
    public static final String TOUR_STOP_COLUMN = "point";

    /**
     * Field for the version group ID
     */
    public static final String VERSION_GROUP_ID_COLUMN = "version_group_id";

    /**
     * Primary key field
     */
    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    public int mPrimaryKey;

    /**
     * Server ID of the version group
     */
    @DatabaseField(columnName = VERSION_GROUP_ID_COLUMN)
    @Element(name = "version-group-id", required = true)
    private long mAttachmentId;

    /**
     * Caption of the image
     */
    @DatabaseField(columnName = CAPTION_COLUMN)
    @Element(name = "caption", required = false)
    private String mCaption;

    /**
     * Attribution of the image
     */
    @DatabaseField(columnName = IMAGE_ATTRIBUTES_COLUMN)
    @Element(name = "image-attributes", required = false)
    private String mImageAttributes;

    /**
     * ID of the tour stop this attachment is associated with
     */
    @DatabaseField(columnName = TOUR_STOP_ID_COLUMN)
    @Element(name = "point-id", required = true)
    private int mTourStopId;

    /**
     * Position of the image in the stack
     */
    @DatabaseField(columnName = POSITION_COLUMN)
    @Element(name = "position", required = false)
    private int mPosition;

    /**
     * Duration of a YouTube video
     */
    @DatabaseField(columnName = YOUTUBE_DURATION_COLUMN)
    @Element(name = "youtube-duration", required = false)
    private int mYouTubeDuration;

    /**
     * YouTube ID of a YouTube video
     */
    @DatabaseField(columnName = YOUTUBE_ID_COLUMN)
    @Element(name = "youtube-id", required = false)
    private String mYouTubeId;

    /**
     * YouTube title of a YouTube video
     */
    @DatabaseField(columnName = YOUTUBE_TITLE_COLUMN)
    @Element(name = "youtube-title", required = false)
    private String mYouTubeTitle;

    /**
     * Height of the image
     */
    @DatabaseField(columnName = HEIGHT_COLUMN)
    @Element(name = "height", required = false)
    private int mHeight;

    /**
     * Width of the image
     */
    @DatabaseField(columnName = WIDTH_COLUMN)
    @Element(name = "width", required = false)
    private int mWidth;

    /**
     * Byte size of the file
     */
    @DatabaseField(columnName = SIZE_COLUMN)
    @Element(name = "size", required = false)
    private long mSize;

    /**
     * Content type of the file
     */
    @DatabaseField(columnName = CONTENT_TYPE_COLUMN)
    @Element(name = "content-type", required = false)
    private String mContentType;

    /**
     * Filename of the file
     */
    @DatabaseField(columnName = FILENAME_COLUMN)
    @Element(name = "filename", required = false)
    private String mFilename;

    /**
     * Whether the user is currently viewing the attribution
     */
    private boolean mShowingAttribution;

    /**
     * Parent tour stop of this attachment
     */
    @DatabaseField(columnName = TOUR_STOP_COLUMN, foreign = true)
    private transient MYTTourStop mTourStop;

    /**
     * Duration of the audio file associated with this attachment
     */
    @DatabaseField(columnName = AUDIO_DURATION_COLUMN)
    private int mAudioDuration;

    /**
     * URL for displaying a thumbnail
     */
    @DatabaseField(columnName = IMAGE_URL_COLUMN)
    @Element(name = "thumb-url", required = false)
    private String mImageUrl;

    // Nullable, unlike the int fields, so a missing value stays distinct from 0; it is parcelled
    // with writeValue for that reason.
    @DatabaseField(columnName = SLIDESHOW_SYNC_START_TIME_COLUMN)
    @Element(name = "slideshow-sync-start-time", required = false)
    private Integer mSlideshowSyncStartTime;

    /**
     * The image description when displayed in a slideshow.
     */
    @DatabaseField(columnName = IMAGE_DESCRIPTION_COLUMN)
    @Element(name = "image-description", required = false)
    private String mImageDescription;

    /**
     * Gets the ID of the version of the attachment
     *
     * @return   The ID of the version of the attachment
     */
    public long getAttachmentId() {
        return mAttachmentId;
    }

    /**
     * Gets the attachment caption for displaying in the UI
     *
     * @return   The attachment caption
     */
    public String getCaption() {
        return mCaption;
    }

    /**
     * Gets the ID of the tour stop this attachment is tagged to
     *
     * @return   The ID of the tour stop this attachment is tagged to
     */
    public int getTourStopId() {
        return mTourStopId;
    }

    /**
     * Gets the position of the attachment within the stack of its parent tour stop
     *
     * @return   The position of the attachment within the stack of its parent tour stop
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Gets the youtube video duration of this attachment (if applicable)
     *
     * @return   The youtube video duration of this attachment (if applicable)
     */
    public int getYouTubeDuration() {
        return mYouTubeDuration;
    }

    /**
     * Gets the image attributes (if applicable)
     *
     * @return   The image attributes (if applicable)
     */
    public String getImageAttributes() {
        return mImageAttributes;
    }

    /**
     * Gets the YouTube video ID of this attachment (if applicable)
     *
     * @return   The YouTube video ID of this attachment (if applicable)
     */
    public String getYouTubeId() {
        return mYouTubeId;
    }

    /**
     * Gets the YouTube video title of this attachment (if applicable)
     *
     * @return   The YouTube video title of this attachment (if applicable)
     */
    public String getYouTubeTitle() {
        return mYouTubeTitle;
    }

    /**
     * Gets the height of the image associated with this attachment (if applicable)
     *
     * @return   The height of the image associated with this attachment (if applicable)
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Gets the width of the image associated with this attachment
     *
     * @return   The width of the image associated with this attachment
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Gets the size of the file associated with this attachment
     *
     * @return   The size of the file associated with this attachment
     */
    public long getSize() {
        return mSize;
    }

    /**
     * Gets the content type of the file associated with this attachment
     *
     * @return   The content type of the file associated with this attachment
     */
    public String getContentType() {
        return mContentType;
    }

    /**
     * Gets the filename of the file associated with this attachment (if applicable)
     *
     * @return   The filename of the file associated with this attachment (if applicable)
     */
    public String getFilename() {
        return mFilename;
    }

    /**
     * Sets filename of the file associated with this attachment
     *
     * @param filename   The filename to be applied
     */
    public void setFilename(String filename) {
        mFilename = filename;
    }

    /**
     * Gets the duration of the audio file associated with this attachment (if applicable)
     *
     * @return   The duration of the audio file associated with this attachment (if applicable)
     */
    public int getAudioDuration() {
        return mAudioDuration;
    }

    /**
     * Sets the reference to the parent tour stop
     *
     * @param tourStop   The reference to the parent tour stop
     */
    public void setTourStop(MYTTourStop tourStop) {
        mTourStop = tourStop;
    }

    /**
     * Sets the height of the associated attachment
     *
     * @param height   The height of the associated attachment
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Sets the width of the associated attachment
     *
     * @param width   The width of the associated attachment
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * Sets the duration of the audio file
     *
     * @param audioDuration   The duration of the audio file
     */
    public void setAudioDuration(int audioDuration) {
        mAudioDuration = audioDuration;
    }

    /**
     * Gets the URL for displaying a thumbnail
     *
     * @return   The URL for displaying a thumbnail
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    @Nullable
    public Integer getSlideshowSyncStartTime() {
        return mSlideshowSyncStartTime;
    }

    @Nullable
    public String getImageDescription() {
        return mImageDescription;
    }

    /**
     * Convenience method for getting and formatting the caption including attribution (if applicable)
     *
     * @return   The formatted caption
     */
    public String getCaptionWithAttribution() {
        // Without attribution the caption is returned as is, which may be null; otherwise the
        // result is "caption - attribution".
        if (TextUtils.isEmpty(getImageAttributes())) {
            return getCaption();
        }
        return getCaption() + " - " + getImageAttributes();
    }

    /**
     * Gets whether the associated file is an image
     *
     * @return   Whether the associated file is an image
     */
    public boolean isImage() {
        return mContentType != null && mContentType.startsWith("image/");
    }

    /**
     * Gets whether the associated file is audio
     *
     * @return   Whether the associated file is audio
     */
    public boolean isAudio() {
        return mContentType != null && mContentType.startsWith("audio/");
    }

    /**
     * Gets whether the attachment contains a video that is saved locally on the device
     *
     * @return  Whether the associated attachment refers to a local file that is a video
     */
    public boolean isLocalVideo() {
        return mContentType != null && mContentType.startsWith("video/");
    }

    /**
     * Gets whether the attached file is a YouTube video
     *
     * @return   Whether the attached file is a YouTube video
     */
    public boolean isYoutubeVideo() {
        return !TextUtils.isEmpty(mYouTubeId);
    }

    /**
     * Returns true if the attribution is being shown by the view pager
     *
     * @return   Whether the attribution is being shown by the view pager
     */
    public boolean shouldShowAttribution() {
        return mShowingAttribution;
    }

    /**
     * Sets whether the attribution is being shown by the view pager
     *
     * @param showingAttribution   True if the attribution should be shown
     */
    public void setShouldShowAttribution(boolean showingAttribution) {
        mShowingAttribution = showingAttribution;
    }

    // True for a YouTube attachment or a local file with a video content type.
    @Override
    public boolean isVideo() {
        return isYoutubeVideo() || isLocalVideo();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Must stay in the same order as the parcel constructor reads; mTourStop and
    // mShowingAttribution are not written.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPrimaryKey);
        dest.writeLong(mAttachmentId);
        dest.writeString(mCaption);
        dest.writeString(mImageAttributes);
        dest.writeInt(mTourStopId);
        dest.writeInt(mPosition);
        dest.writeInt(mYouTubeDuration);
        dest.writeString(mYouTubeId);
        dest.writeString(mYouTubeTitle);
        dest.writeInt(mHeight);
        dest.writeInt(mWidth);
        dest.writeLong(mSize);
        dest.writeString(mContentType);
        dest.writeString(mFilename);
        dest.writeInt(mAudioDuration);
        dest.writeString(mImageUrl);
        dest.writeValue(mSlideshowSyncStartTime);
        dest.writeString(mImageDescription);
    }

    public MYTTourStopAttachment() {
    }

    /**
     * Used by the parcelable CREATOR
     *
     * @param parcel   The parcel to read from
     */
    private MYTTourStopAttachment(Parcel parcel) {
        mPrimaryKey = parcel.readInt();
        mAttachmentId = parcel.readLong();
        mCaption = parcel.readString();
        mImageAttributes = parcel.readString();
        mTourStopId = parcel.readInt();
        mPosition = parcel.readInt();
        mYouTubeDuration = parcel.readInt();
        mYouTubeId = parcel.readString();
        mYouTubeTitle = parcel.readString();
        mHeight = parcel.readInt();
        mWidth = parcel.readInt();
        mSize = parcel.readLong();
        mContentType = parcel.readString();
        mFilename = parcel.readString();
        mAudioDuration = parcel.readInt();
        mImageUrl = parcel.readString();
        // Reads back the boxed value written with writeValue, so a null sync time stays null.
        mSlideshowSyncStartTime = (Integer) parcel.readValue(Integer.class.getClassLoader());
        mImageDescription = parcel.readString();
    }

    /**
     * Required field for Parcelable constructor
     */
    public static Parcelable.Creator<MYTTourStopAttachment> CREATOR = new Parcelable.Creator<MYTTourStopAttachment>() {
        @Override
        public MYTTourStopAttachment createFromParcel(Parcel parcel) {
            return new MYTTourStopAttachment(parcel);
        }

        @Override
        public MYTTourStopAttachment[] newArray(int size) {
            return new MYTTourStopAttachment[size];
        }
    };
}
