/*
 * Represents one answer of a tour stop quiz that is filled from an XML feed, stored as a database
 * row and passed between Android components in a Parcel. Simple XML fills the fields from a
 * quiz-answer element, reading the optional image, audio and animation groups from nested
 * elements, and ORMLite maps the same fields to columns and links each row to its tour stop. After
 * setTourStop has attached the tour stop, the media methods turn the stored ids and file names
 * into paths under that tour's storage folder. The Parcel writer and the Parcel constructor must
 * handle the same fields in the same order.
 */
package com.alsanix.android.eo.object;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.util.MYTFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import nz.co.meldavia.android.util.JSAFileUtil;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * The table name and the XML root name are set separately; strict = false lets the XML parser skip
 * elements in the feed that have no matching field here.
 */
@DatabaseTable (tableName = "TOURSTOP_QUIZ_ANSWER_TABLE")
@Root(name = "quiz-answer", strict = false)
public class MYTTourStopQuizAnswer implements Serializable, Parcelable {

    // Kept fixed so that serialized instances stay readable while the field layout stays
    // compatible; changing it makes data serialized earlier fail to deserialize.
    private static final long serialVersionUID = 6855455853129252294L;
    private static final String TAG = "MYTTourStopQuizAnswer";

    /**
     * Name of the primary key
     */
    public final static String PRIMARY_KEY_COLUMN = "primary_key";
    // Columns for the foreign key of the owning tour stop and for the copy of its version group id
    // that setTourStop makes.
    public final static String TOUR_STOP_COLUMN = "tour_stop";
    public final static String TOUR_VERSION_ID_COLUMN = "tour_stop_version_id";


    /**
     * Relational columns
     */
    public static final String ANSWER_COLUMN = "answer";
    // Public so that queries built elsewhere can filter on the correct flag and the remote id.
    public static final String CORRECT_COLUMN = "correct";
    public static final String ID_COLUMN = "id";

    // Column names for the image group; the audio and animation groups below repeat the same set
    // with their own prefixes, so adding a property to one group means adding a column name, a
    // field and matching Parcel entries.
    private static final String IMAGE_ID_COLUMN = "image_id";
    private static final String IMAGE_UPLOAD_CONTENT_TYPE_COLUMN = "image_upload_content_type";
    private static final String IMAGE_UPLOAD_FILE_NAME_COLUMN = "image_upload_file_name";
    private static final String IMAGE_UPLOAD_FILE_SIZE_COLUMN = "image_upload_file_size";
    private static final String IMAGE_UPLOAD_FILE_HASH_COLUMN = "image_upload_file_hash";
    private static final String IMAGE_UPLOAD_FILE_WIDTH_COLUMN = "image_upload_file_width";
    private static final String IMAGE_UPLOAD_FILE_HEIGHT_COLUMN = "image_upload_file_height";

    /**
     * Relational columns
     */
    private static final String AUDIO_ID_COLUMN = "audio_id";
    private static final String AUDIO_UPLOAD_CONTENT_TYPE_COLUMN = "audio_upload_content_type";
    private static final String AUDIO_UPLOAD_FILE_NAME_COLUMN = "audio_upload_file_name";
    private static final String AUDIO_UPLOAD_FILE_SIZE_COLUMN = "audio_upload_file_size";
    private static final String AUDIO_UPLOAD_FILE_HASH_COLUMN = "audio_upload_file_hash";
    private static final String AUDIO_UPLOAD_FILE_WIDTH_COLUMN = "audio_upload_file_width";
    private static final String AUDIO_UPLOAD_FILE_HEIGHT_COLUMN = "audio_upload_file_height";

    /**
     * Relational columns
     */
    private static final String ANIMATION_ID_COLUMN = "animation_id";
    private static final String ANIMATION_UPLOAD_CONTENT_TYPE_COLUMN = "animation_upload_content_type";
    private static final String ANIMATION_UPLOAD_FILE_NAME_COLUMN = "animation_upload_file_name";
    private static final String ANIMATION_UPLOAD_FILE_WIDTH_COLUMN = "animation_upload_file_width";
    private static final String ANIMATION_UPLOAD_FILE_SIZE_COLUMN = "animation_upload_file_size";
    private static final String ANIMATION_UPLOAD_FILE_HEIGHT_COLUMN = "animation_upload_file_height";
    private static final String ANIMATION_UPLOAD_FILE_HASH_COLUMN = "animation_upload_file_hash";

    /**
     * Uploaded files dir
     */
    private static final String UPLOADED_FILES_DIR = "uploaded_files";



    /**
     * Internal variables
     */
    @DatabaseField (columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    public int mPrimaryKey;

    // ORMLite stores only the id of the referenced tour stop in this column, so the object it
    // fills in holds just that id until refreshed; transient keeps the tour stop out of Java
    // serialization, and the Parcel code does not carry it either.
    @DatabaseField (columnName = TOUR_STOP_COLUMN, foreign = true)
    private transient MYTTourStop mTourStop;

    // Assigned only by setTourStop, or restored from a row or a Parcel.
    @DatabaseField (columnName = TOUR_VERSION_ID_COLUMN)
    private long mTourVersionId;


    /**
     * Relational variables
     */
    @DatabaseField (columnName = ID_COLUMN)
    @Element(name = "id", required = true)
    private long mId;

    // Null when the feed omits the answer text, which is why getAnswer is marked Nullable.
    @DatabaseField (columnName = ANSWER_COLUMN)
    @Element(name = "answer", required = false)
    private String mAnswer;

    // A missing correct element leaves this false, so an answer counts as incorrect unless the
    // feed marks it correct.
    @DatabaseField (columnName = CORRECT_COLUMN)
    @Element(name = "correct", required = false)
    private boolean mCorrect;

    // This id element is read from inside an image element, so it does not clash with the answer's
    // own top-level id; it stays null when the feed has no image, which the image method treats as
    // no image.
    @DatabaseField (columnName = IMAGE_ID_COLUMN)
    @Element(name = "id", required = false)
    @Path("image")
    private Integer mImageId;

    @DatabaseField (columnName = IMAGE_UPLOAD_CONTENT_TYPE_COLUMN)
    @Element(name = "upload-content-type", required = false)
    @Path("image")
    private String mUploadContentType;

    @DatabaseField (columnName = IMAGE_UPLOAD_FILE_NAME_COLUMN)
    @Element(name = "upload-file-name", required = false)
    @Path("image")
    private String mUploadFileName;

    // The primitive int fields in the media groups stay 0 when their elements are absent, so a
    // size, width or height of 0 also stands for not supplied.
    @DatabaseField (columnName = IMAGE_UPLOAD_FILE_SIZE_COLUMN)
    @Element(name = "upload-file-size", required = false)
    @Path("image")
    private int mUploadFileSize;

    @DatabaseField (columnName = IMAGE_UPLOAD_FILE_HASH_COLUMN)
    @Element(name = "upload-file-hash", required = false)
    @Path("image")
    private String mUploadFileHash;

    @DatabaseField (columnName = IMAGE_UPLOAD_FILE_WIDTH_COLUMN)
    @Element(name = "upload-file-width", required = false)
    @Path("image")
    private int mUploadFileWidth;

    @DatabaseField (columnName = IMAGE_UPLOAD_FILE_HEIGHT_COLUMN)
    @Element(name = "upload-file-height", required = false)
    @Path("image")
    private int mUploadFileHeight;


    /**
     * Relational variables
     */
    @DatabaseField (columnName = AUDIO_ID_COLUMN)
    @Element(name = "id", required = false)
    @Path("audio")
    private Integer mAudioId;

    @DatabaseField (columnName = AUDIO_UPLOAD_CONTENT_TYPE_COLUMN)
    @Element(name = "upload-content-type", required = false)
    @Path("audio")
    private String mAudioUploadContentType;

    @DatabaseField (columnName = AUDIO_UPLOAD_FILE_NAME_COLUMN)
    @Element(name = "upload-file-name", required = false)
    @Path("audio")
    private String mAudioUploadFileName;

    @DatabaseField (columnName = AUDIO_UPLOAD_FILE_SIZE_COLUMN)
    @Element(name = "upload-file-size", required = false)
    @Path("audio")
    private int mAudioUploadFileSize;

    @DatabaseField (columnName = AUDIO_UPLOAD_FILE_HASH_COLUMN)
    @Element(name = "upload-file-hash", required = false)
    @Path("audio")
    private String mAudioUploadFileHash;

    @DatabaseField (columnName = AUDIO_UPLOAD_FILE_WIDTH_COLUMN)
    @Element(name = "upload-file-width", required = false)
    @Path("audio")
    private int mAudioUploadFileWidth;

    @DatabaseField (columnName = AUDIO_UPLOAD_FILE_HEIGHT_COLUMN)
    @Element(name = "upload-file-height", required = false)
    @Path("audio")
    private int mAudioUploadFileHeight;


    /**
     * Relational variables for animation files
     */
    @DatabaseField (columnName = ANIMATION_ID_COLUMN)
    @Element(name = "id", required = false)
    @Path("animation")
    private Integer mAnimationId;

    @DatabaseField (columnName = ANIMATION_UPLOAD_CONTENT_TYPE_COLUMN)
    @Element(name = "upload-content-type", required = false)
    @Path("animation")
    private String mAnimationUploadContentType;

    @DatabaseField (columnName = ANIMATION_UPLOAD_FILE_NAME_COLUMN)
    @Element(name = "upload-file-name", required = false)
    @Path("animation")
    private String mAnimationUploadFileName;

    @DatabaseField (columnName = ANIMATION_UPLOAD_FILE_SIZE_COLUMN)
    @Element(name = "upload-file-size", required = false)
    @Path("animation")
    private int mAnimationUploadFileSize;

    @DatabaseField (columnName = ANIMATION_UPLOAD_FILE_HASH_COLUMN)
    @Element(name = "upload-file-hash", required = false)
    @Path("animation")
    private String mAnimationUploadFileHash;

    @DatabaseField (columnName = ANIMATION_UPLOAD_FILE_WIDTH_COLUMN)
    @Element(name = "upload-file-width", required = false)
    @Path("animation")
    private int mAnimationUploadFileWidth;

    @DatabaseField (columnName = ANIMATION_UPLOAD_FILE_HEIGHT_COLUMN)
    @Element(name = "upload-file-height", required = false)
    @Path("animation")
    private int mAnimationUploadFileHeight;


    /**
     * Class constructor for ORM lite
     */
    public MYTTourStopQuizAnswer () {

    }


    /**
     * Class constructor
     * @param id Remote ID for the quiz answer
     * @param answer Text description of the answer
     * @param isCorrect Whether the answer is correct or not
     */
    public MYTTourStopQuizAnswer (long id, String answer, boolean isCorrect) {
        // Only the remote id, text and flag are set; the media ids stay null, so the path methods
        // on an answer built this way return null.
        mId = id;
        mAnswer = answer;
        mCorrect = isCorrect;
    }


    public long getId () {
        return mId;
    }


    @Nullable
    public String getAnswer () {
        return mAnswer;
    }


    public boolean isCorrect () {
        return mCorrect;
    }


    // Null when no image was supplied; the image method checks this before building any path.
    @Nullable
    public Integer getImageId () {
        return mImageId;
    }


    @Nullable
    public String getUploadContentType() {
        return mUploadContentType;
    }


    @Nullable
    public String getUploadFileName() {
        return mUploadFileName;
    }


    public int getUploadFileSize() {
        return mUploadFileSize;
    }


    @Nullable
    public String getUploadFileHash() {
        return mUploadFileHash;
    }


    public int getUploadFileWidth () {
        return mUploadFileWidth;
    }


    public int getUploadFileHeight () {
        return mUploadFileHeight;
    }



    /**
     * Set the {@link MYTTourStop} for this answer
     *
     * @param tourStop {@link MYTTourStop}
     */
    public void setTourStop(@NonNull MYTTourStop tourStop) {
        // Must be called before any path method, since each of them reads the version group id
        // from the tour stop rather than from mTourVersionId.
        mTourStop = tourStop;
        // Copied into its own column so the version id is stored with the row even though the tour
        // stop column holds only a key.
        mTourVersionId = tourStop.getTourVersionGroupId();
    }


    /**
     * Retrieve a URI for the image resource for this quiz answer
     *
     * @return URI string for the image resource
     */
    @Nullable
    public String getUriForImageResource () {

        // If we could not save the id and file name, we should return null since the file may not exist
        if (mImageId == null || mUploadFileName == null)
            return null;

        try {
            // mTourStop must be non-null here; getTourStorageFolder can throw IOException, which
            // is caught below and makes the result null.
            File tourStorageFolder = MYTFileUtil.getTourStorageFolder( mTourStop.getTourVersionGroupId() );

            // The lookahead splits only at the last dot that has at least one non-dot character
            // after it, and index 0 keeps everything before that dot; for example beach.photo.png
            // gives beach.photo, and a name with no dot is kept whole.
            final String resourceBaseName = mUploadFileName.split("\\.(?=[^.]+$)")[0];

            // First check if a display version of the image exists
            String displayResourceName = resourceBaseName + "_display.jpg";
            // Builds tour folder/uploaded_files/<image id>/<base>_display.jpg, so for image id 42
            // and beach.png the file looked for is 42/beach_display.jpg inside the uploaded files
            // folder.
            String displayPath = JSAFileUtil.buildPath(tourStorageFolder.getPath(), "uploaded_files", mImageId.toString(), displayResourceName);
            File displayImageFile = new File(displayPath);

            // The display version is preferred over the thumb; its file URI is passed through
            // Uri.decode, so percent escapes in the path come back as plain characters.
            if (displayImageFile.exists())
                return Uri.decode( Uri.fromFile( new File( displayPath )).toString() );

            // If no display version exists use the thumb
            String thumbResourceName = resourceBaseName + "_thumb.jpg";
            String thumbPath = JSAFileUtil.buildPath(tourStorageFolder.getPath(), "uploaded_files", mImageId.toString(), thumbResourceName);
            File thumbImageFile = new File(thumbPath);

            // The thumb is returned as the file URI string as built; when neither file exists the
            // method falls through to return null.
            if (thumbImageFile.exists()) {
                return Uri.fromFile(thumbImageFile).toString();
            }

        } catch (IOException exc) {
            // Logged rather than thrown, so a storage folder error looks the same to callers as a
            // missing image.
            Log.e(TAG, "getUriForImageResource: ", exc);
        }

        return null;
    }


    /**
     * Retrieve the path to the audio resource for this quiz answer
     *
     * @return The path of the audio resource
     */
    @Nullable
    public String getUriForAudioFilePath () {

        // If we could not save the id and file name, we should return null since the file may not exist
        if (mAudioId == null || mAudioUploadFileName == null)
            return null;

        try {
            // Same precondition as the image method: the tour stop must be set. No existence check
            // is made, so the returned path may name a file that is not on disk.
            final File tourStorageFolder = MYTFileUtil.getTourStorageFolder( mTourStop.getTourVersionGroupId() );

            return JSAFileUtil.buildPath(tourStorageFolder.getPath(), UPLOADED_FILES_DIR, mAudioId.toString(), mAudioUploadFileName);

        } catch (IOException exc) {
            Log.e(TAG, "getUriForAudioFilePath: ", exc);
        }

        return null;
    }


    /**
     * Retrieve the path to the animation file for this quiz answer
     *
     * @return path to animation file
     */
    @Nullable
    public String getAnimationFilePath() {

        // If we could not save the id and file name, we should return null since the file may not exist
        if (mAnimationId == null || mAnimationUploadFileName == null)
            return null;

        try {
            // Same layout and rules as the audio path, using the animation id and file name; the
            // path is returned without checking that the file exists.
            final File tourStorageFolder = MYTFileUtil.getTourStorageFolder( mTourStop.getTourVersionGroupId() );

            return JSAFileUtil.buildPath(tourStorageFolder.getPath(), UPLOADED_FILES_DIR, mAnimationId.toString(), mAnimationUploadFileName);

        } catch (IOException exc) {
            Log.e(TAG, "getUriForAudioFilePath: ", exc);
        }

        return null;
    }

    ////////////////////////
    /// Parcelable
    ////////////////////////

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order of writes here is the parcel layout: the Parcel constructor reads the same
        // fields in the same order, so any field added, removed or moved must change both places
        // together. The primary key and version id are carried, but the tour stop object is not.
        parcel.writeInt(mPrimaryKey);
        parcel.writeLong(mTourVersionId);
        parcel.writeLong(mId);
        parcel.writeString(mAnswer);
        // Stored as one byte, 1 for true and 0 for false; the reader treats any nonzero byte as
        // true.
        parcel.writeByte(mCorrect ? (byte) 1 : (byte) 0);
        // writeValue is used for the Integer ids because it records a type tag and can write null,
        // which writeInt cannot; a null id therefore survives the round trip and still makes the
        // path methods return null.
        parcel.writeValue(mImageId);
        parcel.writeString(mUploadContentType);
        parcel.writeString(mUploadFileName);
        parcel.writeInt(mUploadFileSize);
        parcel.writeString(mUploadFileHash);
        parcel.writeInt(mUploadFileWidth);
        parcel.writeInt(mUploadFileHeight);
        parcel.writeValue(mAudioId);
        parcel.writeString(mAudioUploadContentType);
        parcel.writeString(mAudioUploadFileName);
        parcel.writeInt(mAudioUploadFileSize);
        parcel.writeString(mAudioUploadFileHash);
        parcel.writeInt(mAudioUploadFileWidth);
        parcel.writeInt(mAudioUploadFileHeight);
        parcel.writeValue(mAnimationId);
        parcel.writeString(mAnimationUploadContentType);
        parcel.writeString(mAnimationUploadFileName);
        parcel.writeInt(mAnimationUploadFileSize);
        parcel.writeString(mAnimationUploadFileHash);
        parcel.writeInt(mAnimationUploadFileWidth);
        parcel.writeInt(mAnimationUploadFileHeight);
    }


    // Returns 0 because no file descriptors are written into the parcel.
    @Override
    public int describeContents() {
        return 0;
    }


    // Android looks up this static field by reflection when unparcelling, so it must stay public,
    // static and named CREATOR.
    public static final Creator<MYTTourStopQuizAnswer> CREATOR = new Creator<MYTTourStopQuizAnswer>() {
        @Override
        public MYTTourStopQuizAnswer createFromParcel(Parcel in) {
            return new MYTTourStopQuizAnswer(in);
        }

        @Override
        public MYTTourStopQuizAnswer[] newArray(int size) {
            return new MYTTourStopQuizAnswer[size];
        }
    };


    /**
     * Constructor for parcelable to use
     *
     * @param parcel Parcel to read from
     */
    protected MYTTourStopQuizAnswer(Parcel parcel) {
        // Reads must mirror writeToParcel one for one; a mismatch shifts every later field and
        // gives wrong values or an exception. mTourStop stays null, so setTourStop is needed
        // before the path methods.
        mPrimaryKey = parcel.readInt();
        mTourVersionId = parcel.readLong();
        mId = parcel.readLong();
        mAnswer = parcel.readString();
        // Any nonzero byte becomes true, matching the 1 or 0 written for mCorrect.
        mCorrect = parcel.readByte() != 0;
        // The class loader is passed to readValue, and the cast holds because writeValue wrote
        // either null or an Integer at this position.
        mImageId = (Integer) parcel.readValue(Integer.class.getClassLoader());
        mUploadContentType = parcel.readString();
        mUploadFileName = parcel.readString();
        mUploadFileSize = parcel.readInt();
        mUploadFileHash = parcel.readString();
        mUploadFileWidth = parcel.readInt();
        mUploadFileHeight = parcel.readInt();
        mAudioId = (Integer) parcel.readValue(Integer.class.getClassLoader());
        mAudioUploadContentType = parcel.readString();
        mAudioUploadFileName = parcel.readString();
        mAudioUploadFileSize = parcel.readInt();
        mAudioUploadFileHash = parcel.readString();
        mAudioUploadFileWidth = parcel.readInt();
        mAudioUploadFileHeight = parcel.readInt();
        mAnimationId = (Integer) parcel.readValue(Integer.class.getClassLoader());
        mAnimationUploadContentType = parcel.readString();
        mAnimationUploadFileName = parcel.readString();
        mAnimationUploadFileSize = parcel.readInt();
        mAnimationUploadFileHash = parcel.readString();
        mAnimationUploadFileWidth = parcel.readInt();
        mAnimationUploadFileHeight = parcel.readInt();
    }
}
