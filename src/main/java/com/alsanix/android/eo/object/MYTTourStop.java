/*
 * Models one tour stop (a "point"). Simple XML fills its annotated fields from a point element,
 * ORMLite stores it as a row of TOURSTOP_TABLE, and it travels between components through either
 * Java serialization or an Android Parcel. Sub-stops, attachments and quiz answers arrive as
 * related collections and are copied on first access into transient lists, which every later
 * getter and add method shares. Paths to attachments and quiz media are built under the tour
 * storage folder chosen by mTourVersionGroupID, so that id has to be loaded or set through
 * setTourVersionGroupId before any path is requested. The stop also acts as a MYTGeoFence, falling
 * back to its own location and a default radius when no custom geofence values exist, and it
 * records the user's chosen quiz answers as one comma-separated string.
 */
package com.alsanix.android.eo.object;

import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTCustomMarkerUtil;
import com.alsanix.android.util.MYTFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFileUtil;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "TOURSTOP_TABLE")
@Root(name = "point", strict = false)
public class MYTTourStop implements Serializable, Parcelable, Comparable<MYTTourStop>, MYTGeoFence {

    /**
     * Log tag used by the media path getters below when building a path fails.
     */
    private static final String TAG = "MYTTourStop";

    /**
     * Shared, mutable formatter with no time zone in its pattern; it uses the device's default
     * locale and time zone.
     */
    public static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    /**
     * Subfolder of the tour storage folder that holds quiz media (correct and incorrect audio,
     * animations, icon), each under a folder named by its id; attachment files use the
     * "attachments" folder instead.
     */
    private static final String UPLOADED_FILES_DIR = "uploaded_files";

    /**
     * The kind of page a stop shows, each tied to the string key that the XML and the database
     * keep in mPointType; getPointType converts that key through getTypeForKey.
     */
    public enum PointType {
        INFO_PAGE("information_page"),
        PANORAMA("panorama"),
        QUIZ_QUESTION("quiz_question"),
        QUIZ_SCORE("quiz_score");

        /**
         * The exact string stored in mPointType for this constant, for example "panorama".
         */
        @NonNull
        private final String mKey;

        PointType(@NonNull String key) {
            this.mKey = key;
        }

        /**
         * Matches the key exactly and case-sensitively against each constant's key, so callers
         * never get null. Null or any unknown key gives INFO_PAGE; for example "Panorama" with a
         * capital P also gives INFO_PAGE.
         */
        @NonNull
        public static PointType getTypeForKey(@Nullable String key) {
            if (key == null) {
                return PointType.INFO_PAGE;
            } else if (key.equals(INFO_PAGE.mKey)) {
                return PointType.INFO_PAGE;
            } else if (key.equals(PANORAMA.mKey)) {
                return PointType.PANORAMA;
            } else if (key.equals(QUIZ_QUESTION.mKey)) {
                return PointType.QUIZ_QUESTION;
            } else if (key.equals(QUIZ_SCORE.mKey)) {
                return PointType.QUIZ_SCORE;
            }
            return PointType.INFO_PAGE;
        }

        /**
         * Returns the string form to store in mPointType; it round-trips through getTypeForKey to
         * the same constant.
         */
        @NonNull
        public String getKey() {
            return mKey;
        }
    }

    /**
     * The answer style of a quiz stop, keyed by the string held in mQuizType.
     */
    public enum QuizType {
        TEXT("text"),
        MATCH_TEXT("match_text"),
        IMAGE("image");

        @NonNull
        private final String mKey;

        QuizType(@NonNull String key) {
            this.mKey = key;
        }

        /**
         * Unlike PointType, both null and unknown keys map to null. A stop whose mQuizType holds
         * an unrecognised string therefore counts as a quiz stop in isQuizStop, yet getQuizType
         * returns null for it.
         */
        @Nullable
        public static QuizType getTypeForKey(@Nullable String key) {
            if (key == null) {
                return null;
            } else if (key.equals(TEXT.mKey)) {
                return QuizType.TEXT;
            } else if (key.equals(MATCH_TEXT.mKey)) {
                return QuizType.MATCH_TEXT;
            } else if (key.equals(IMAGE.mKey)) {
                return QuizType.IMAGE;
            }
            return null;
        }
    }

    // Column names
    public static final String ID_COLUMN = "id";
    /**
     * Public column names let DAO queries elsewhere name these columns. The DatabaseField
     * annotations below use the same constants, so renaming one here changes the schema column as
     * well.
     */
    public static final String VERSION_GROUP_ID_COLUMN = "version_group_id";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String NAME_COLUMN = "name";
    public static final String POINT_DESCRIPTION_COLUMN = "point_description";
    public static final String PRIMARY_KEY_COLUMN = "primary_key";
    public static final String POSITION_COLUMN = "position";
    public static final String STOP_NUMBER_COLUMN = "stop_number";
    public static final String HAS_AUDIO_COLUMN = "has_audio";
    public static final String ATTACHMENT_COUNT_COLUMN = "attachment_count";
    public static final String CREATED_AT_COLUMN = "created_at";
    public static final String UPDATED_AT_COLUMN = "updated_at";
    public static final String CUSTOM_MARKER_NAME_COLUMN = "custom_marker_name";
    public static final String TOUR_ID_COLUMN = "tour_id";
    public static final String TOUR_VERSION_GROUP_ID_COLUMN = "tour_version_group_id";
    public static final String PARENT_POINT_ID_COLUMN = "parent_point_id";
    public static final String TOUR_COLUMN = "tour";
    public static final String PARENT_POINT_COLUMN = "parent_point";
    public static final String SUBTITLE_COLUMN = "subtitle";
    public static final String AUDIO_TRANSCRIPT_COLUMN = "audio_transcript";
    public static final String DIRECTIONS_COLUMN = "directions";
    public static final String RELATED_ATTACHMENTS_COLUMN = "related_attachments";
    public static final String RELATED_STOPS_COLUMN = "related_stops";
    public static final String GEOFENCE_LATITUDE_COLUMN = "geofence_latitude";
    public static final String GEOFENCE_LONGITUDE_COLUMN = "geofence_longitude";
    public static final String GEOFENCE_ENABLED_COLUMN = "geofence_enabled";
    public static final String GEOFENCE_RADIUS_COLUMN = "geofence_radius";
    public static final String GEOFENCE_MIN_ALTITUDE = "geofence_min_altitude";
    public static final String GEOFENCE_MAX_ALTITUDE = "geofence_max_altitude";
    public static final String ADDITIONAL_SECTIONS_LABEL_COLUMN = "additional_sections_label";
    public static final String SLIDESHOW_SYNC_ENABLED_COLUMN = "slideshow_sync_enabled";
    public static final String POINT_TYPE_COLUMN = "point_type";
    public static final String QUIZ_TYPE_COLUMN = "quiz_type";
    public static final String QUIZ_CORRECT_ANSWER_COUNT_COLUMN = "quiz_correct_answer_count";
    public static final String QUIZ_USERS_SELECTED_ANSWERS = "quiz_users_selected_answers";
    public static final String QUIZ_CORRECT = "quiz_correct";

    /**
     * Column names referred to only inside this class, through the DatabaseField annotations
     * below.
     */
    private static final String QUIZ_MATCH_TEXT_COLUMN = "quiz_match_text";
    private static final String QUIZ_MAX_ATTEMPTS_COLUMN = "quiz_max_attempts";
    private static final String KEYPAD_NUMBER_COLUMN = "keypad_number";
    private static final String BEACON_MAJOR_COLUMN = "beacon_major";
    private static final String BEACON_MINOR_COLUMN = "beacon_minor";
    private static final String BEACON_UUID_COLUMN = "beacon_uuid";
    private static final String BEACON_ATTRIBUTES_COLUMN = "beacon_attributes";
    private static final String QUIZ_ANSWERS_COLUMN = "quiz_answers";

    /**
     * Each quiz media item (correct audio, incorrect audio, correct animation, incorrect animation
     * and icon) gets the same seven columns: id, content type, file name, size, hash, width and
     * height.
     */
    private static final String QUIZ_CORRECT_AUDIO_ID = "quiz_correct_audio_id";
    private static final String QUIZ_CORRECT_AUDIO_CONTENT_TYPE = "quiz_correct_audio_content_type";
    private static final String QUIZ_CORRECT_AUDIO_FILE_NAME = "quiz_correct_audio_file_name";
    private static final String QUIZ_CORRECT_AUDIO_FILE_SIZE = "quiz_correct_audio_file_size";
    private static final String QUIZ_CORRECT_AUDIO_FILE_HASH = "quiz_correct_audio_file_hash";
    private static final String QUIZ_CORRECT_AUDIO_FILE_WIDTH = "quiz_correct_audio_file_width";
    private static final String QUIZ_CORRECT_AUDIO_FILE_HEIGHT = "quiz_correct_audio_file_height";

    private static final String QUIZ_INCORRECT_AUDIO_ID = "quiz_incorrect_audio_id";
    private static final String QUIZ_INCORRECT_AUDIO_CONTENT_TYPE = "quiz_incorrect_audio_content_type";
    private static final String QUIZ_INCORRECT_AUDIO_FILE_NAME = "quiz_incorrect_audio_file_name";
    private static final String QUIZ_INCORRECT_AUDIO_FILE_SIZE = "quiz_incorrect_audio_file_size";
    private static final String QUIZ_INCORRECT_AUDIO_FILE_HASH = "quiz_incorrect_audio_file_hash";
    private static final String QUIZ_INCORRECT_AUDIO_FILE_WIDTH = "quiz_incorrect_audio_file_width";
    private static final String QUIZ_INCORRECT_AUDIO_FILE_HEIGHT = "quiz_incorrect_audio_file_height";

    private static final String QUIZ_CORRECT_ANIMATION_ID = "quiz_correct_animation_id";
    private static final String QUIZ_CORRECT_ANIMATION_CONTENT_TYPE = "quiz_correct_animation_content_type";
    private static final String QUIZ_CORRECT_ANIMATION_FILE_NAME = "quiz_correct_animation_file_name";
    private static final String QUIZ_CORRECT_ANIMATION_FILE_SIZE = "quiz_correct_animation_file_size";
    private static final String QUIZ_CORRECT_ANIMATION_FILE_HASH = "quiz_correct_animation_file_hash";
    private static final String QUIZ_CORRECT_ANIMATION_FILE_WIDTH = "quiz_correct_animation_file_width";
    private static final String QUIZ_CORRECT_ANIMATION_FILE_HEIGHT = "quiz_correct_animation_file_height";

    private static final String QUIZ_INCORRECT_ANIMATION_ID = "quiz_incorrect_animation_id";
    private static final String QUIZ_INCORRECT_ANIMATION_CONTENT_TYPE = "quiz_incorrect_animation_content_type";
    private static final String QUIZ_INCORRECT_ANIMATION_FILE_NAME = "quiz_incorrect_animation_file_name";
    private static final String QUIZ_INCORRECT_ANIMATION_FILE_SIZE = "quiz_incorrect_animation_file_size";
    private static final String QUIZ_INCORRECT_ANIMATION_FILE_HASH = "quiz_incorrect_animation_file_hash";
    private static final String QUIZ_INCORRECT_ANIMATION_FILE_WIDTH = "quiz_incorrect_animation_file_width";
    private static final String QUIZ_INCORRECT_ANIMATION_FILE_HEIGHT = "quiz_incorrect_animation_file_height";

    private static final String QUIZ_ICON_ID = "quiz_icon_id";
    private static final String QUIZ_ICON_CONTENT_TYPE = "quiz_icon_content_type";
    private static final String QUIZ_ICON_FILE_NAME = "quiz_icon_file_name";
    private static final String QUIZ_ICON_FILE_SIZE = "quiz_icon_file_size";
    private static final String QUIZ_ICON_FILE_HASH = "quiz_icon_file_hash";
    private static final String QUIZ_ICON_FILE_WIDTH = "quiz_icon_file_width";
    private static final String QUIZ_ICON_FILE_HEIGHT = "quiz_icon_file_height";

    /*
    Data
     */
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    private int mPrimaryKey;

    /**
     * Server id of the stop. It is the only element marked required, so Simple XML rejects a point
     * element that has no id.
     */
    @Element(name = "id", required = true)
    @DatabaseField(columnName = ID_COLUMN)
    private long mId;

    /**
     * Version group id. It serves as the geofence unique id, it is what canShareStop tests, and it
     * is what sub-stops read back through getParentStopVersionGroupId.
     */
    @Element(name = "version-group-id", required = false)
    @DatabaseField(columnName = VERSION_GROUP_ID_COLUMN)
    public int mVersionGroupID;

    /**
     * Stop latitude. A value of 0 (also the default when the element is missing) counts as "no
     * location" in isPointOnMap, and getGeofenceLatitude falls back to it.
     */
    @Element(name = "lat", required = false)
    @DatabaseField(columnName = LATITUDE_COLUMN)
    private double mLat;

    @Element(name = "lng", required = false)
    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private double mLng;

    @Element(name = "name", required = false)
    @DatabaseField(columnName = NAME_COLUMN)
    private String mName;

    @Element(name = "point-description", required = false)
    @DatabaseField(columnName = POINT_DESCRIPTION_COLUMN)
    private String mPointDescription;

    /**
     * Ordering key. compareTo sorts on it, isFirstStop treats 0 as first, and the sub-stop and
     * attachment collections are ordered by their own position columns.
     */
    @Element(name = "position", required = false)
    @DatabaseField(columnName = POSITION_COLUMN)
    private int mPosition;

    @Element(name = "stop-number", required = false)
    @DatabaseField(columnName = STOP_NUMBER_COLUMN)
    private int mStopNumber;

    @Element(name = "has-audio", required = false)
    @DatabaseField(columnName = HAS_AUDIO_COLUMN)
    private boolean mHasAudio;

    @Element(name = "attachment-count", required = false)
    @DatabaseField(columnName = ATTACHMENT_COUNT_COLUMN)
    private int mAttachmentCount;

    @Element(name = "created-at", required = false)
    @DatabaseField(columnName = CREATED_AT_COLUMN)
    private Date mCreatedAt;

    @Element(name = "updated-at", required = false)
    @DatabaseField(columnName = UPDATED_AT_COLUMN)
    private Date mUpdatedAt;

    /**
     * Filled from the custom-marker-id element. getCustomMarkerName returns
     * MYTCustomMarkerUtil.NONE in place of null.
     */
    @Element(name = "custom-marker-id", required = false)
    @DatabaseField(columnName = CUSTOM_MARKER_NAME_COLUMN)
    private String mCustomMarkerName;

    @Element(name = "tour-id", required = false)
    @DatabaseField(columnName = TOUR_ID_COLUMN)
    private int mTourId;

    /**
     * Has no XML element, so it comes from the database or from setTourVersionGroupId. Every file
     * path built below passes it to MYTFileUtil.getTourStorageFolder.
     */
    @DatabaseField(columnName = TOUR_VERSION_GROUP_ID_COLUMN)
    private int mTourVersionGroupID;

    /**
     * Server id of the parent point; 0 (the default) marks a top-level stop in hasParentStop and
     * isSubStop.
     */
    @Element(name = "parent-point-id", required = false)
    @DatabaseField(columnName = PARENT_POINT_ID_COLUMN)
    private int mParentStopId;

    @Element(name = "subtitle", required = false)
    @DatabaseField(columnName = SUBTITLE_COLUMN)
    private String mSubtitle;

    @Element(name = "audio-transcript", required = false)
    @DatabaseField(columnName = AUDIO_TRANSCRIPT_COLUMN)
    private String mAudioTranscript;

    @Element(name = "directions", required = false)
    @DatabaseField(columnName = DIRECTIONS_COLUMN)
    private String mDirections;

    /**
     * Custom geofence centre. A null value makes getGeofenceLatitude and getGeofenceLongitude use
     * mLat and mLng instead.
     */
    @Element(name = "geofence-latitude", required = false)
    @DatabaseField(columnName = GEOFENCE_LATITUDE_COLUMN)
    private Double mGeofenceLat;

    @Element(name = "geofence-longitude", required = false)
    @DatabaseField(columnName = GEOFENCE_LONGITUDE_COLUMN)
    private Double mGeofenceLng;

    /**
     * Tri-state flag. Null reads as enabled in isGeofenceEnabled but as not enabled in
     * shouldDisplayAsBeacon.
     */
    @Element(name = "geofence-enabled", required = false)
    @DatabaseField(columnName = GEOFENCE_ENABLED_COLUMN)
    private Boolean mGeofenceEnabled;

    /**
     * Custom radius. Null makes getGeofenceRadius return 50.
     */
    @Element(name = "geofence-radius", required = false)
    @DatabaseField(columnName = GEOFENCE_RADIUS_COLUMN)
    private Integer mGeofenceRadius;

    @Element(name = "geofence-min-altitude", required = false)
    @DatabaseField(columnName = GEOFENCE_MIN_ALTITUDE)
    private Integer mGeofenceMinAltitude;

    @Element(name = "geofence-max-altitude", required = false)
    @DatabaseField(columnName = GEOFENCE_MAX_ALTITUDE)
    private Integer mGeofenceMaxAltitude;

    @Element(name = "additional-sections-label", required = false)
    @DatabaseField(columnName = ADDITIONAL_SECTIONS_LABEL_COLUMN)
    private String mAdditionalSectionsLabel;

    /**
     * Null reads as enabled in isSlideshowSyncEnabled; only an explicit false turns sync off.
     */
    @Element(name = "slideshow-sync-enabled", required = false)
    @DatabaseField(columnName = SLIDESHOW_SYNC_ENABLED_COLUMN)
    private Boolean mSlideshowSyncEnabled;

    @Element(name = "keypad-number", required = false)
    @DatabaseField(columnName = KEYPAD_NUMBER_COLUMN)
    private String mKeypadNumber;

    /**
     * Beacon major, minor and uuid values are returned as they are through the MYTGeoFence
     * getters; a non-empty uuid is what marks the stop as a beacon.
     */
    @Element(name = "beacon-major", required = false)
    @DatabaseField(columnName = BEACON_MAJOR_COLUMN)
    private Integer mBeaconMajor;

    @Element(name = "beacon-minor", required = false)
    @DatabaseField(columnName = BEACON_MINOR_COLUMN)
    private Integer mBeaconMinor;

    @Element(name = "beacon-uuid", required = false)
    @DatabaseField(columnName = BEACON_UUID_COLUMN)
    private String mBeaconUuid;

    /**
     * Raw point type key, converted through PointType.getTypeForKey whenever it is read.
     */
    @Element(name = "point-type", required = false)
    @DatabaseField(columnName = POINT_TYPE_COLUMN)
    private String mPointType;

    /**
     * Raw quiz type key. Any non-null value makes isQuizStop true.
     */
    @Element(name = "quiz-type", required = false)
    @DatabaseField(columnName = QUIZ_TYPE_COLUMN)
    private String mQuizType;

    /**
     * Maximum number of answer attempts. When it is absent, getQuizMaxAttempts reports 0.
     */
    @Element(name = "quiz-max-attempts", required = false)
    @DatabaseField(columnName = QUIZ_MAX_ATTEMPTS_COLUMN)
    private Integer mQuizMaxAttempts;

    @Element(name = "quiz-match-text", required = false)
    @DatabaseField(columnName = QUIZ_MATCH_TEXT_COLUMN)
    private String mQuizMatchText;

    @Element(name = "quiz-correct-answer-count", required = false)
    @DatabaseField(columnName = QUIZ_CORRECT_ANSWER_COUNT_COLUMN)
    private Integer mQuizCorrectAnswerCount;

    /**
     * Parsed from the quiz-answers list, or loaded eagerly by ORMLite ordered by answer id.
     * getQuizAnswers copies it into mQuizAnswers on first use.
     */
    @ElementList(name = "quiz-answers", required = false)
    @ForeignCollectionField (columnName = QUIZ_ANSWERS_COLUMN, eager = true, orderColumnName = "id")
    private Collection<MYTTourStopQuizAnswer> mRelatedQuizAnswers;

    /**
     * Kept only locally, with no XML element. It holds the comma-separated ids of the answers the
     * user picked, for example "3,7", and stays null until the first addQuizUserAnswer.
     */
    @DatabaseField(columnName = QUIZ_USERS_SELECTED_ANSWERS)
    private String mSelectedAnswerIds;

    /**
     * The Path annotation nests these elements, so <correct-audio><id>12</id></correct-audio>
     * fills this field. The same seven-element pattern repeats for incorrect-audio,
     * correct-animation, incorrect-animation and icon.
     */
    @Element(name = "id", required = false)
    @Path(value = "correct-audio")
    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_ID)
    private Integer mCorrectAudioId;

    @Element(name = "upload_content_type", required = false)
    @Path(value = "correct-audio")
    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_CONTENT_TYPE)
    private String mCorrectAudioContentType;

    @Element(name = "upload-file-name", required = false)
    @Path(value = "correct-audio")
    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_FILE_NAME)
    private String mCorrectAudioFileName;

    @Element(name = "upload-file-size", required = false)
    @Path(value = "correct-audio")
    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_FILE_SIZE)
    private int mCorrectAudioFileSize;

    @Element(name = "upload-file-hash", required = false)
    @Path(value = "correct-audio")
    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_FILE_HASH)
    private String mCorrectAudioFileHash;

    @Element(name = "upload-file-width", required = false)
    @Path(value = "correct-audio")
    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_FILE_WIDTH)
    private Integer mCorrectAudioFileWidth;

    @Element(name = "upload-file-height", required = false)
    @Path(value = "correct-audio")
    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_FILE_HEIGHT)
    private Integer mCorrectAudioFileHeight;

    @Element(name = "id", required = false)
    @Path(value = "incorrect-audio")
    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_ID)
    private Integer mIncorrectAudioId;

    @Element(name = "upload_content_type", required = false)
    @Path(value = "incorrect-audio")
    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_CONTENT_TYPE)
    private String mIncorrectAudioContentType;

    @Element(name = "upload-file-name", required = false)
    @Path(value = "incorrect-audio")
    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_FILE_NAME)
    private String mIncorrectAudioFileName;

    @Element(name = "upload-file-size", required = false)
    @Path(value = "incorrect-audio")
    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_FILE_SIZE)
    private Integer mIncorrectAudioFileSize;

    @Element(name = "upload-file-hash", required = false)
    @Path(value = "incorrect-audio")
    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_FILE_HASH)
    private String mIncorrectAudioFileHash;

    @Element(name = "upload-file-width", required = false)
    @Path(value = "incorrect-audio")
    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_FILE_WIDTH)
    private Integer mIncorrectAudioFileWidth;

    @Element(name = "upload-file-height", required = false)
    @Path(value = "incorrect-audio")
    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_FILE_HEIGHT)
    private Integer mIncorrectAudioFileHeight;

    @Element(name = "id", required = false)
    @Path(value = "correct-animation")
    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_ID)
    private Integer mCorrectAnimationId;

    @Element(name = "upload_content_type", required = false)
    @Path(value = "correct-animation")
    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_CONTENT_TYPE)
    private String mCorrectAnimationContentType;

    @Element(name = "upload-file-name", required = false)
    @Path(value = "correct-animation")
    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_FILE_NAME)
    private String mCorrectAnimationFileName;

    @Element(name = "upload-file-size", required = false)
    @Path(value = "correct-animation")
    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_FILE_SIZE)
    private Integer mCorrectAnimationFileSize;

    @Element(name = "upload-file-hash", required = false)
    @Path(value = "correct-animation")
    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_FILE_HASH)
    private String mCorrectAnimationFileHash;

    @Element(name = "upload-file-width", required = false)
    @Path(value = "correct-animation")
    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_FILE_WIDTH)
    private Integer mCorrectAnimationFileWidth;

    @Element(name = "upload-file-height", required = false)
    @Path(value = "correct-animation")
    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_FILE_HEIGHT)
    private Integer mCorrectAnimationFileHeight;

    @Element(name = "id", required = false)
    @Path(value = "incorrect-animation")
    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_ID)
    private Integer mIncorrectAnimationId;

    @Element(name = "upload_content_type", required = false)
    @Path(value = "incorrect-animation")
    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_CONTENT_TYPE)
    private String mIncorrectAnimationContentType;

    @Element(name = "upload-file-name", required = false)
    @Path(value = "incorrect-animation")
    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_FILE_NAME)
    private String mIncorrectAnimationFileName;

    @Element(name = "upload-file-size", required = false)
    @Path(value = "incorrect-animation")
    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_FILE_SIZE)
    private String mIncorrectAnimationFileSize;

    @Element(name = "upload-file-hash", required = false)
    @Path(value = "incorrect-animation")
    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_FILE_HASH)
    private String mIncorrectAnimationFileHash;

    @Element(name = "upload-file-width", required = false)
    @Path(value = "incorrect-animation")
    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_FILE_WIDTH)
    private Integer mIncorrectAnimationFileWidth;

    @Element(name = "upload-file-height", required = false)
    @Path(value = "incorrect-animation")
    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_FILE_HEIGHT)
    private Integer mIncorrectAnimationFileHeight;

    /**
     * Kept only locally, with no XML element. setQuizCorrect sets it, quizAnsweredCorrectly
     * returns it, and it stays null until set.
     */
    @DatabaseField(columnName = QUIZ_CORRECT)
    private Boolean mQuizCorrect;

    /**
     * Icon media. getQuizIconFilePath resolves it only for quiz question and quiz score points.
     */
    @Element(name = "id", required = false)
    @Path(value = "icon")
    @DatabaseField(columnName = QUIZ_ICON_ID)
    private Integer mQuizIconId;

    @Element(name = "upload_content_type", required = false)
    @Path(value = "icon")
    @DatabaseField(columnName = QUIZ_ICON_CONTENT_TYPE)
    private String mQuizIconContentType;

    @Element(name = "upload-file-name", required = false)
    @Path(value = "icon")
    @DatabaseField(columnName = QUIZ_ICON_FILE_NAME)
    private String mQuizIconFileName;

    @Element(name = "upload-file-size", required = false)
    @Path(value = "icon")
    @DatabaseField(columnName = QUIZ_ICON_FILE_SIZE)
    private Integer mQuizIconFileSize;

    @Element(name = "upload-file-hash", required = false)
    @Path(value = "icon")
    @DatabaseField(columnName = QUIZ_ICON_FILE_HASH)
    private String mQuizIconFileHash;

    @Element(name = "upload-file-width", required = false)
    @Path(value = "icon")
    @DatabaseField(columnName = QUIZ_ICON_FILE_WIDTH)
    private Integer mQuizIconFileWidth;

    @Element(name = "upload-file-height", required = false)
    @Path(value = "icon")
    @DatabaseField(columnName = QUIZ_ICON_FILE_HEIGHT)
    private Integer mQuizIconFileHeight;

    /**
     * Opaque beacon attribute string, handed on unchanged through getBeaconAttributes.
     */
    @DatabaseField(columnName = BEACON_ATTRIBUTES_COLUMN)
    @Element(name = "beacon-attributes", required = false)
    private String mBeaconAttributes;

    /**
     * Foreign reference stored as the tour's id column. It is transient and is not written to the
     * parcel, so a serialized or parcelled copy holds null until setTour is called.
     */
    @DatabaseField(columnName = TOUR_COLUMN, foreign = true)
    private transient MYTTour mTour;

    /**
     * Eager foreign collection of child stops, ordered by position. It is the source that
     * getSubStops filters and copies; readObject and the Parcel constructor replace it with plain
     * lists.
     */
    @ForeignCollectionField(columnName = RELATED_STOPS_COLUMN, eager = true, orderColumnName = "position")
    public Collection<MYTTourStop> mRelatedSubStops;

    /**
     * Eager foreign collection of attachments, ordered by position, copied into
     * mTourStopAttachments on first access.
     */
    @ForeignCollectionField(columnName = RELATED_ATTACHMENTS_COLUMN, eager = true, orderColumnName = "position")
    public Collection<MYTTourStopAttachment> mRelatedStopAttachments;

    /**
     * Foreign parent reference, used only by getParentStopVersionGroupId. Like mTour, it is left
     * out of both serialization paths.
     */
    @DatabaseField(columnName = PARENT_POINT_COLUMN, foreign = true)
    private transient MYTTourStop mParentStop;
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    /*
    Objects
     */
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private transient List<MYTTourStopAttachment> mTourStopAttachments;
    /**
     * These lazy caches are built from the related collections on the first getter call and reused
     * afterwards. Later changes to the related collections are not seen, and the set methods
     * replace the caches directly.
     */
    private transient List<MYTTourStop> mSubStops;
    private transient List<MYTTourStopQuizAnswer> mQuizAnswers;
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    /*
    Constants
     */
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    public final static String TYPE_IMAGE = "image/";
    /**
     * Content-type prefixes for attachments. TYPE_PANORAMA is matched with startsWith in
     * getTourStopPanorama.
     */
    public final static String TYPE_AUDIO = "audio/";
    public final static String TYPE_VIDEO = "video/";
    public final static String TYPE_PANORAMA = "application/zip";
    /**
     * Must stay fixed so that stops serialized earlier can still be read by readObject.
     */
    private static final long serialVersionUID = 4142834555915176699L;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    public long getId() {
        return mId;
    }

    public int getVersionGroupId() {
        return mVersionGroupID;
    }

    public double getLatitude() {
        return mLat;
    }

    public double getLongitude() {
        return mLng;
    }

    // NAME //
    public String getName() {
        return mName;
    }

    // DESCRIPTION //
    public String getPointDescription() {
        return mPointDescription;
    }

    public boolean hasDescription() {
        // TextUtils.isEmpty treats both null and "" as empty, so either one means no description;
        // the other has methods below follow the same rule.
        return !TextUtils.isEmpty(mPointDescription);
    }

    // SUBTITLE //
    public String getSubtitle() {
        return mSubtitle;
    }

    public boolean hasSubtitle() {
        return !TextUtils.isEmpty(mSubtitle);
    }

    // AUDIO TRANSCRIPT //
    public String getAudioTranscript() {
        return mAudioTranscript;
    }

    public boolean hasAudioTranscript() {
        return !TextUtils.isEmpty(mAudioTranscript);
    }

    public String getDirections() {
        return mDirections;
    }

    public boolean hasDirections() {
        return !TextUtils.isEmpty(mDirections);
    }

    // POSITION //
    public int getPosition() {
        return mPosition;
    }

    // STOP NUMBER //
    public int getStopNumber() {
        return mStopNumber;
    }

    // HAS AUDIO //
    public boolean hasAudio() {
        return mHasAudio;
    }

    // ATTACHMENT COUNT //
    public int getAttachmentCount() {
        return mAttachmentCount;
    }

    // CREATED & UPDATED //
    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public Date getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setTour(MYTTour tour) {
        mTour = tour;
    }

    public int getTourId() {
        return mTourId;
    }

    public void setTourId(int tourId) {
        mTourId = tourId;
    }

    public int getParentStopId() {
        return mParentStopId;
    }

    public Integer getParentStopVersionGroupId() {
        // Depends on the transient mParentStop object, not on mParentStopId. A sub-stop whose
        // parent was never set through setParentStop, or which was deserialized or unparcelled,
        // returns null even when mParentStopId is non-zero.
        return mParentStop == null ? null : mParentStop.getVersionGroupId();
    }

    public boolean hasParentStop() {
        // Tests only the parent id, so it can be true while mParentStop is null; isSubStop applies
        // the same test.
        return mParentStopId != 0;
    }

    public void setParentStop(MYTTourStop parentStop) {
        mParentStop = parentStop;
    }

    public int getTourVersionGroupId() {
        return mTourVersionGroupID;
    }

    public void setTourVersionGroupId(int tourVersionGroupId) {
        mTourVersionGroupID = tourVersionGroupId;
    }

    @Nullable
    public Integer getCustomGeofenceRadius() {
        return mGeofenceRadius;
    }

    @Nullable
    public Double getCustomGeofenceLat() {
        return mGeofenceLat;
    }

    @Nullable
    public Double getCustomGeofenceLng() {
        return mGeofenceLng;
    }

    public boolean isGeofenceEnabled() {
        // A missing flag counts as enabled; only an explicit false from the XML or the database
        // disables the geofence.
        return mGeofenceEnabled == null || mGeofenceEnabled;
    }

    public boolean hasGeofenceLocation() {
        // Both coordinates must be present and non-zero. For example, a latitude of -41.3 with a
        // longitude of 0 returns false, yet getGeofenceLatitude still returns the stored -41.3.
        return (mGeofenceLat != null && mGeofenceLng != null && mGeofenceLat != 0 && mGeofenceLng != 0);
    }

    @Nullable
    public String getAdditionalSectionsLabel() {
        return mAdditionalSectionsLabel;
    }

    public boolean isSlideshowSyncEnabled() {
        return mSlideshowSyncEnabled == null || mSlideshowSyncEnabled;
    }

    @Nullable
    public String getKeypadNumber() {
        return mKeypadNumber;
    }

    public boolean shouldDisplayAsBeacon() {
        // Needs an explicit true, unlike isGeofenceEnabled, plus a non-empty beacon uuid. A null
        // flag with a uuid set therefore gives false here, while isBeacon gives true.
        return mGeofenceEnabled != null && mGeofenceEnabled && !TextUtils.isEmpty(mBeaconUuid);
    }

    @Nullable
    @Override
    public Integer getBeaconMajor() {
        return mBeaconMajor;
    }

    @Nullable
    @Override
    public Integer getBeaconMinor() {
        return mBeaconMinor;
    }

    @Nullable
    @Override
    public String getBeaconUuid() {
        return mBeaconUuid;
    }

    @Nullable
    @Override
    public String getBeaconAttributes() {
        return mBeaconAttributes;
    }

    @Nullable
    public QuizType getQuizType() {
        // Converts the raw key each call; null for non-quiz stops and for unrecognised keys.
        return QuizType.getTypeForKey(mQuizType);
    }

    public boolean isQuizStop() {
        // Tests the raw string only, so any non-null key, recognised or not, marks a quiz stop.
        return mQuizType != null;
    }

    public int getQuizMaxAttempts() {
       // Unboxes with 0 as the value when no maximum was given.
       return mQuizMaxAttempts != null ? mQuizMaxAttempts : 0;
    }

    @Nullable
    public String getQuizMatchText() {
        return mQuizMatchText;
    }

    @NonNull
    public MYTTourStopQuiz getQuiz() {
        // Builds a new MYTTourStopQuiz around this stop on every call; nothing is cached here.
        return new MYTTourStopQuiz(this);
    }

    @NonNull
    public List<MYTTourStopQuizAnswer> getQuizAnswers() {
        // On first call, copies the related answers into a new list, which stays empty when there
        // are none. The same mutable list is returned afterwards and is also what both
        // serialization paths write out.
        if (mQuizAnswers == null) {
            mQuizAnswers = new ArrayList<MYTTourStopQuizAnswer>();

            if (!JSAArrayUtil.isEmpty(mRelatedQuizAnswers)) {
                mQuizAnswers.addAll(mRelatedQuizAnswers);
            }
        }
        return mQuizAnswers;
    }

    @Nullable
    public String getSelectedAnswerIdsConcat() {
        return mSelectedAnswerIds;
    }

    /**
     * Parses the stored string back into ids: "3,7" gives [3, 7], and null gives a new empty list.
     * Any part that is not a valid long makes Long.parseLong throw NumberFormatException.
     */
    List<Long> getSelectedAnswerIds() {
        if (mSelectedAnswerIds == null) {
            return new ArrayList<>();
        }

        String[] answerIds = mSelectedAnswerIds.split(",");
        return JSAArrayUtil.map(answerIds, new JSAArrayUtil.MapFunction<String, Long>() {
            @Override
            public Long map(String input) {
                return Long.parseLong(input);
            }
        });
    }

    /**
     * Appends one id to the comma-separated string by parsing the current ids, adding the new one
     * and joining them again. Null becomes "12" for an answer id of 12, and "3,7" becomes
     * "3,7,12". Duplicates are not checked, so adding 7 again gives "3,7,7".
     */
    public void addQuizUserAnswer(final Long answerId) {
        if (mSelectedAnswerIds == null) {
            ArrayList<Long> answerIds = new ArrayList<>();
            answerIds.add(answerId);
            mSelectedAnswerIds = TextUtils.join(",", answerIds);
        } else {
            String[] answerIds = mSelectedAnswerIds.split(",");
            ArrayList<Long> currentAnswers = JSAArrayUtil.map(answerIds, new JSAArrayUtil.MapFunction<String, Long>() {
                @Override
                public Long map(String input) {
                    return Long.parseLong(input);
                }
            });
            currentAnswers.add(answerId);
            mSelectedAnswerIds = TextUtils.join(",", currentAnswers);
        }
    }

    @Nullable
    public Boolean quizAnsweredCorrectly() {
        return mQuizCorrect;
    }

    void setQuizCorrect(Boolean quizCorrect) {
        // Writes a debug log entry on each call before storing the value.
        Log.d("MYTSetYourStopQuizCorre", "setQuizCorrect: ");
        mQuizCorrect = quizCorrect;
    }

    @NonNull
    @Override
    public Integer getUniqueId() {
        // The geofence is identified by mVersionGroupID, not by mId or the local primary key.
        return mVersionGroupID;
    }

    @NonNull
    @Override
    public String getTitle() {
        // Both the title and the notification text are the stop name.
        return mName;
    }

    @NonNull
    @Override
    public String getNotificationText() {
        return mName;
    }

    @Override
    public double getGeofenceLatitude() {
        // Uses the custom geofence latitude whenever it is non-null, even when it is 0, and
        // otherwise the stop latitude; getGeofenceLongitude follows the same rule.
        return mGeofenceLat != null ? mGeofenceLat : mLat;
    }

    @Override
    public double getGeofenceLongitude() {
        return mGeofenceLng != null ? mGeofenceLng : mLng;
    }

    @NonNull
    @Override
    public Integer getGeofenceRadius() {
        // Falls back to a radius of 50 when the stop carries no custom radius.
        return mGeofenceRadius != null ? mGeofenceRadius : 50;
    }

    @Nullable
    @Override
    public Integer getGeofenceMinAltitude() {
        return mGeofenceMinAltitude;
    }

    @Nullable
    @Override
    public Integer getGeofenceMaxAltitude() {
        return mGeofenceMaxAltitude;
    }

    @NonNull
    @Override
    public String getGeofenceBody() {
        // Stop geofences supply no body text.
        return "";
    }

    @Override
    public boolean isBeacon() {
        // True for any non-empty uuid, whatever the geofence flag says; compare
        // shouldDisplayAsBeacon.
        return !TextUtils.isEmpty(mBeaconUuid);
    }

    @Override
    public boolean isTourGeofence() {
        // Fixed answers: every stop is a tour geofence and never reports itself as triggered.
        return true;
    }

    @Override
    public boolean isTriggered() {
        return false;
    }

    public void setTourStopAttachments(List<MYTTourStopAttachment> tourStopAttachments) {
        // Replaces the attachment cache outright; mRelatedStopAttachments is left unchanged.
        this.mTourStopAttachments = tourStopAttachments;
    }

    public List<MYTTourStopAttachment> getTourStopAttachments() {
        // On first call, copies the related attachments into a new list that later calls and
        // addAttachment share.
        if (mTourStopAttachments == null) {
            mTourStopAttachments = new ArrayList<MYTTourStopAttachment>();

            if (!JSAArrayUtil.isEmpty(mRelatedStopAttachments)) {
                mTourStopAttachments.addAll(mRelatedStopAttachments);
            }
        }
        return mTourStopAttachments;
    }

    public void addAttachment(MYTTourStopAttachment tourStopAttachment) {
        // Adds to the cached list only, and skips an attachment already in it as judged by that
        // attachment's equals.
        if (!getTourStopAttachments().contains(tourStopAttachment)) {
            getTourStopAttachments().add(tourStopAttachment);
        }
    }

    public List<MYTTourStopAttachment> getTourStopImages() {
        // Builds a new list on every call, in attachment order, so changes to it do not reach the
        // cache.
        List<MYTTourStopAttachment> images = new ArrayList<MYTTourStopAttachment>();

        for (MYTTourStopAttachment tourStopAttachment : getTourStopAttachments()) {
            // Videos are grouped with images so both appear in the same gallery list. An
            // attachment with no content type is left out unless it is a YouTube video.
            if (tourStopAttachment.isImage() || tourStopAttachment.isVideo()) {
                images.add(tourStopAttachment);
            }
        }
        return images;
    }


    public MYTTourStopAttachment getTourStopAudio() {
        // Returns the first audio attachment in list order, or null when there is none.
        for (MYTTourStopAttachment tourStopAttachment : getTourStopAttachments()) {
            if (tourStopAttachment.isAudio()) {
                return tourStopAttachment;
            }
        }
        return null;
    }

    @Nullable
    public MYTTourStopAttachment getTourStopPanorama() {
        for (MYTTourStopAttachment tourStopAttachment : getTourStopAttachments()) {
            // Attachments with a null content type are skipped; the first one whose type starts
            // with "application/zip" is returned.
            if (tourStopAttachment.getContentType() != null && tourStopAttachment.getContentType().startsWith(TYPE_PANORAMA)) {
                return tourStopAttachment;
            }
        }
        return null;
    }

    public void setSubStops(List<MYTTourStop> substops) {
        this.mSubStops = substops;
    }

    public List<MYTTourStop> getSubStops() {
        // Builds the cache once from mRelatedSubStops. getPointType never returns null, so the
        // equals call below cannot fail on a missing point type.
        if (mSubStops == null) {
            mSubStops = new ArrayList<MYTTourStop>();

            if (!JSAArrayUtil.isEmpty(mRelatedSubStops)) {
                for (MYTTourStop substop : mRelatedSubStops) {
                    // Panorama sub-stops are only shown on Lollipop and above
                    if (substop.getPointType().equals(PointType.PANORAMA)) {
                        // The SDK check runs only while the cache is being built. Stops passed to
                        // setSubStops or addSubStop are not filtered.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mSubStops.add(substop);
                        }
                    } else {
                        mSubStops.add(substop);
                    }
                }
            }
        }
        return mSubStops;
    }

    public void addSubStop(MYTTourStop tourStop) {
        // This class defines no equals, so contains compares by reference, and a separate copy of
        // a stop already in the list is added again.
        if (!getSubStops().contains(tourStop)) {
            getSubStops().add(tourStop);
        }
    }

    // Determines whether the stop has a location to show on the map
    public boolean isPointOnMap() {
        // Both coordinates must be non-zero. For example, lat 0.0 with lng 174.8 is treated as
        // having no map location.
        return mLat != 0 && mLng != 0;
    }

    // Determines whether the sub-stop belongs to the tour stop
    public boolean isSubStop() {
        return mParentStopId != 0;
    }

    // Determines whether the tour stop has childStops attached to it
    public boolean hasSubStops() {
        // Calls getSubStops, so it builds the cache, including the Lollipop filter, if that has
        // not happened yet.
        return getSubStops().size() != 0;
    }

    public boolean isFirstStop() {
        // Position 0 marks the first stop; positions are not checked for uniqueness here.
        return mPosition == 0;
    }

    // CUSTOM MARKER //
    public String getCustomMarkerName() {
        // Never returns null: a missing marker name reads as MYTCustomMarkerUtil.NONE.
        if (mCustomMarkerName != null) {
            return mCustomMarkerName;
        } else {
            return MYTCustomMarkerUtil.NONE;
        }
    }

    public void setCustomMarkerName(String markerName) {
        // Stores NONE for null, so the field and getCustomMarkerName agree from then on.
        if (markerName != null)
            mCustomMarkerName = markerName;
        else
            mCustomMarkerName = MYTCustomMarkerUtil.NONE;
    }

    public String getAbsoluteFilePath(MYTTourStopAttachment tourStopAttachment) {
        StringBuilder builder = new StringBuilder();

        try {
            builder.append(MYTFileUtil.getTourStorageFolder(mTourVersionGroupID).getPath());
            builder.append(File.separator);
            builder.append("attachments");
            builder.append(File.separator);
            builder.append(tourStopAttachment.getAttachmentId());
            builder.append(File.separator);
            builder.append(tourStopAttachment.getFilename());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    public String getFilePathUIL(MYTTourStopAttachment tourStopAttachment) {
        return "file://" + getFilePath(tourStopAttachment);
    }

    /**
     * Checks run in this order and the first match wins: audio, then image, then local video, then
     * YouTube. Both YouTube attachments and any other kind end up with the plain absolute path.
     */
    public String getFilePath(MYTTourStopAttachment tourStopAttachment) {
        if (tourStopAttachment.isAudio()) {
            return getAudioFilePath(tourStopAttachment);
        }
        if (tourStopAttachment.isImage()) {
            return getImageFilePath(tourStopAttachment);
        }
        if (tourStopAttachment.isLocalVideo()) {
            return getVideoThumbFilePath(tourStopAttachment);
        }
        if (tourStopAttachment.isYoutubeVideo()) {
            return getAbsoluteFilePath(tourStopAttachment);
        }
        return getAbsoluteFilePath(tourStopAttachment);
    }

    private String getImageFilePath(MYTTourStopAttachment tourStopAttachment) {
        String absFilePath = getAbsoluteFilePath(tourStopAttachment);

        // Only the last ".jpg" is replaced, and the check is case-sensitive. For example,
        // ".../7/photo.jpg" becomes ".../7/photo_display.jpg", while "photo.JPG" or "photo.png"
        // keep their original path.
        if (absFilePath.contains(".jpg")) {
            int index = absFilePath.lastIndexOf(".jpg");
            absFilePath = absFilePath.substring(0, index) + "_display.jpg";
        }
        return absFilePath;
    }

    private String getAudioFilePath(MYTTourStopAttachment tourStopAttachment) {
        return getAbsoluteFilePath(tourStopAttachment);
    }

    private String getVideoThumbFilePath(MYTTourStopAttachment tourStopAttachment) {
        // Expects the file name to contain a dot, because with none lastIndexOf returns -1 and
        // substring throws. For "clip.mp4", the extension ".mp4" is replaced with "_display.jpg"
        // wherever it appears in the whole path.
        String filePath = getAbsoluteFilePath(tourStopAttachment);

        String filename = tourStopAttachment.getFilename();
        String extension = filename.substring(filename.lastIndexOf('.'), filename.length());
        filePath = filePath.replace(extension, "_display.jpg");
        return filePath;
    }

    public boolean canShareStop(){
        // Only stops with a non-zero version group id can be shared.
        return this.getVersionGroupId() != 0;
    }

    @NonNull
    public PointType getPointType() {
        // Returns a non-null PointType; a missing or unknown key falls back to INFO_PAGE.
        return PointType.getTypeForKey(mPointType);
    }

    @Nullable
    public String getUriForCorrectAudioFile() {
        if (mCorrectAudioId == null || mCorrectAudioFileName == null) {
            return null;
        }

        try {
            return JSAFileUtil.buildPath(MYTFileUtil.getTourStorageFolder(mTourVersionGroupID).getPath(),
                    UPLOADED_FILES_DIR,
                    mCorrectAudioId.toString(),
                    mCorrectAudioFileName);
        } catch (IOException e) {
            Log.e(TAG, "getUriForAudioFilePath: ", e);
            return null;
        }
    }

    @Nullable
    public String getUriForIncorrectAudioFile() {
        // Same layout and failure rules as getUriForCorrectAudioFile, using the incorrect-audio id
        // and file name.
        if (mIncorrectAudioId == null || mIncorrectAudioFileName == null) {
            return null;
        }

        try {
            return JSAFileUtil.buildPath(MYTFileUtil.getTourStorageFolder(mTourVersionGroupID).getPath(),
                    UPLOADED_FILES_DIR,
                    mIncorrectAudioId.toString(),
                    mIncorrectAudioFileName);
        } catch (IOException e) {
            Log.e(TAG, "getUriForAudioFilePath: ", e);
            return null;
        }
    }

    @Nullable
    public String getCorrectAnimationFile() {
        // Same layout and null rules, using the correct-animation id and file name.
        if (mCorrectAnimationId == null || mCorrectAnimationFileName == null) {
            return null;
        }

        try {
            return JSAFileUtil.buildPath(MYTFileUtil.getTourStorageFolder(mTourVersionGroupID).getPath(),
                    UPLOADED_FILES_DIR,
                    mCorrectAnimationId.toString(),
                    mCorrectAnimationFileName);
        } catch (IOException e) {
            Log.e(TAG, "getUriForAudioFilePath: ", e);
            return null;
        }
    }

    @Nullable
    public String getInCorrectAnimationFile() {
        // Same layout and null rules, using the incorrect-animation id and file name.
        if (mIncorrectAnimationId == null || mIncorrectAnimationFileName == null) {
            return null;
        }

        try {
            return JSAFileUtil.buildPath(MYTFileUtil.getTourStorageFolder(mTourVersionGroupID).getPath(),
                    UPLOADED_FILES_DIR,
                    mIncorrectAnimationId.toString(),
                    mIncorrectAnimationFileName);
        } catch (IOException e) {
            Log.e(TAG, "getUriForAudioFilePath: ", e);
            return null;
        }
    }

    @Nullable
    public String getQuizIconFilePath() {
        // Icons resolve only for quiz question and quiz score points; any other point type,
        // including a missing one, gives null.
        if (getPointType() != PointType.QUIZ_QUESTION && getPointType() != PointType.QUIZ_SCORE) {
            return null;
        }

        if (mQuizIconId == null || mQuizIconFileName == null) {
            return null;
        }

        try {
            File f = MYTFileUtil.getTourStorageFolder(mTourVersionGroupID);
            // Split off the file extension at the last dot
            String[] filenameSpl = mQuizIconFileName.split("\\.(?=[^\\.]+$)");

            // "icon.v2.png" splits into "icon.v2" and "png", giving "icon.v2_display.jpg". A name
            // with no dot stays whole, so "icon" gives "icon_display.jpg".
            String displayName = filenameSpl[0] + "_display.jpg";
            String displayPath = JSAFileUtil.buildPath(f.getPath(),
                    UPLOADED_FILES_DIR,
                    mQuizIconId.toString(),
                    displayName);

            // Prefers the display file when it exists on disk, and returns its file URI after
            // Uri.decode. Otherwise it tries the thumb file, whose URI is returned without
            // decoding, and gives null when neither file exists.
            if (new File(displayPath).exists()) {
                return Uri.decode(Uri.fromFile(new File(displayPath)).toString());
            } else {
                String thumbName = filenameSpl[0] + "_thumb.jpg";
                String thumbPath = JSAFileUtil.buildPath(f.getPath(),
                        UPLOADED_FILES_DIR,
                        mQuizIconId.toString(),
                        thumbName);

                File thumbFile = new File(thumbPath);
                if (thumbFile.exists()) {
                    return Uri.fromFile(thumbFile).toString();
                } else {
                    return null;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getQuizIconFilePath: ", e);
            return null;
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the default fields first, then the three lists in a fixed order that readObject
        // must read back in the same order. The getters are used so the cached lists are written,
        // including the Lollipop-filtered sub-stops and any stops or attachments added at runtime.
        out.defaultWriteObject();

        out.writeObject(getSubStops());
        out.writeObject(getTourStopAttachments());
        out.writeObject(getQuizAnswers());
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();

        // The lists land in the related-collection fields. The transient caches are null after
        // deserialization, so the next getter rebuilds them from these lists, and getSubStops
        // applies its SDK filter again.
        mRelatedSubStops = (List<MYTTourStop>) in.readObject();
        mRelatedStopAttachments = (List<MYTTourStopAttachment>) in.readObject();
        mRelatedQuizAnswers = (List<MYTTourStopQuizAnswer>) in.readObject();
    }

    @Override
    public int compareTo(@NonNull MYTTourStop another) {
        // Orders stops by ascending position: positions 2 and 5 give -3, so the stop at position 2
        // comes first.
        return this.mPosition - another.mPosition;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every value is written in exactly the order the Parcel constructor reads it. Adding,
        // removing or retyping a field means changing both methods in step, or every later value
        // is read into the wrong field.
        dest.writeInt(this.mPrimaryKey);
        dest.writeLong(this.mId);
        dest.writeInt(this.mVersionGroupID);
        dest.writeDouble(this.mLat);
        dest.writeDouble(this.mLng);
        dest.writeString(this.mName);
        dest.writeString(this.mPointDescription);
        dest.writeInt(this.mPosition);
        dest.writeInt(this.mStopNumber);
        // The boolean travels as a single byte, 1 or 0, and is read back as any non-zero byte
        // meaning true.
        dest.writeByte(this.mHasAudio ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mAttachmentCount);
        // -1 stands in for a null date, in both this write and the one for mUpdatedAt.
        dest.writeLong(this.mCreatedAt != null ? this.mCreatedAt.getTime() : -1);
        dest.writeLong(this.mUpdatedAt != null ? this.mUpdatedAt.getTime() : -1);
        dest.writeString(this.mCustomMarkerName);
        dest.writeInt(this.mTourId);
        dest.writeInt(this.mTourVersionGroupID);
        dest.writeInt(this.mParentStopId);
        dest.writeString(this.mSubtitle);
        dest.writeString(this.mAudioTranscript);
        dest.writeString(this.mDirections);
        // Arrays are taken from the getters, so the cached lists are sent. On the receiving side
        // they are read into the related-collection fields and the caches are rebuilt lazily.
        dest.writeArray(this.getTourStopAttachments().toArray());
        dest.writeArray(this.getSubStops().toArray());
        // Nullable boxed values go through writeValue, which records a type tag so that null
        // survives the trip.
        dest.writeValue(this.mGeofenceLat);
        dest.writeValue(this.mGeofenceLng);
        dest.writeValue(this.mGeofenceEnabled);
        dest.writeValue(this.mGeofenceRadius);
        dest.writeValue(this.mGeofenceMinAltitude);
        dest.writeValue(this.mGeofenceMaxAltitude);
        dest.writeString(this.mAdditionalSectionsLabel);
        dest.writeValue(this.mSlideshowSyncEnabled);
        dest.writeString(this.mKeypadNumber);
        dest.writeValue(this.mBeaconMajor);
        dest.writeValue(this.mBeaconMinor);
        dest.writeString(this.mBeaconUuid);
        dest.writeString(this.mPointType);
        dest.writeString(this.mQuizType);
        dest.writeValue(this.mQuizMaxAttempts);
        dest.writeString(this.mQuizMatchText);
        dest.writeValue(this.mQuizCorrectAnswerCount);
        dest.writeArray(this.getQuizAnswers().toArray());
        dest.writeString(this.mSelectedAnswerIds);
        dest.writeValue(this.mCorrectAudioId);
        dest.writeString(this.mCorrectAudioContentType);
        dest.writeString(this.mCorrectAudioFileName);
        // Each write matches the field's declared type: this size is a primitive int, so it uses
        // writeInt. mIncorrectAnimationFileSize is a String, so it uses writeString.
        dest.writeInt(this.mCorrectAudioFileSize);
        dest.writeString(this.mCorrectAudioFileHash);
        dest.writeValue(this.mCorrectAudioFileWidth);
        dest.writeValue(this.mCorrectAudioFileHeight);
        dest.writeValue(this.mIncorrectAudioId);
        dest.writeString(this.mIncorrectAudioContentType);
        dest.writeString(this.mIncorrectAudioFileName);
        dest.writeValue(this.mIncorrectAudioFileSize);
        dest.writeString(this.mIncorrectAudioFileHash);
        dest.writeValue(this.mIncorrectAudioFileWidth);
        dest.writeValue(this.mIncorrectAudioFileHeight);
        dest.writeValue(this.mCorrectAnimationId);
        dest.writeString(this.mCorrectAnimationContentType);
        dest.writeString(this.mCorrectAnimationFileName);
        dest.writeValue(this.mCorrectAnimationFileSize);
        dest.writeString(this.mCorrectAnimationFileHash);
        dest.writeValue(this.mCorrectAnimationFileWidth);
        dest.writeValue(this.mCorrectAnimationFileHeight);
        dest.writeValue(this.mIncorrectAnimationId);
        dest.writeString(this.mIncorrectAnimationContentType);
        dest.writeString(this.mIncorrectAnimationFileName);
        dest.writeString(this.mIncorrectAnimationFileSize);
        dest.writeString(this.mIncorrectAnimationFileHash);
        dest.writeValue(this.mIncorrectAnimationFileWidth);
        dest.writeValue(this.mIncorrectAnimationFileHeight);
        dest.writeValue(this.mQuizCorrect);
        dest.writeValue(this.mQuizIconId);
        dest.writeString(this.mQuizIconContentType);
        dest.writeString(this.mQuizIconFileName);
        dest.writeValue(this.mQuizIconFileSize);
        dest.writeString(this.mQuizIconFileHash);
        dest.writeValue(this.mQuizIconFileWidth);
        dest.writeValue(this.mQuizIconFileHeight);
        dest.writeString(this.mBeaconAttributes);
    }

    /**
     * No-argument constructor, used for instances that ORMLite and Simple XML create and then fill
     * through field reflection.
     */
    public MYTTourStop() {
    }

    /**
     * Reads the values back in the exact order writeToParcel wrote them. mTour, mParentStop and
     * mPrimaryKey-independent caches are not restored here, so the transient references stay null.
     */
    protected MYTTourStop(Parcel in) {
        this.mPrimaryKey = in.readInt();
        this.mId = in.readLong();
        this.mVersionGroupID = in.readInt();
        this.mLat = in.readDouble();
        this.mLng = in.readDouble();
        this.mName = in.readString();
        this.mPointDescription = in.readString();
        this.mPosition = in.readInt();
        this.mStopNumber = in.readInt();
        this.mHasAudio = in.readByte() != 0;
        this.mAttachmentCount = in.readInt();
        long tmpMCreatedAt = in.readLong();
        // -1 is read back as null, so a date of exactly -1 ms before the epoch would also come
        // back as null.
        this.mCreatedAt = tmpMCreatedAt == -1 ? null : new Date(tmpMCreatedAt);
        long tmpMUpdatedAt = in.readLong();
        this.mUpdatedAt = tmpMUpdatedAt == -1 ? null : new Date(tmpMUpdatedAt);
        this.mCustomMarkerName = in.readString();
        this.mTourId = in.readInt();
        this.mTourVersionGroupID = in.readInt();
        this.mParentStopId = in.readInt();
        this.mSubtitle = in.readString();
        this.mAudioTranscript = in.readString();
        this.mDirections = in.readString();
        // Each array written by writeArray comes back as an ArrayList in the related field. The
        // class loader lets the contained objects be rebuilt.
        this.mRelatedStopAttachments = in.readArrayList(MYTTourStopAttachment.class.getClassLoader());
        this.mRelatedSubStops = in.readArrayList(MYTTourStop.class.getClassLoader());
        this.mGeofenceLat = (Double) in.readValue(Double.class.getClassLoader());
        this.mGeofenceLng = (Double) in.readValue(Double.class.getClassLoader());
        this.mGeofenceEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mGeofenceRadius = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mGeofenceMinAltitude = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mGeofenceMaxAltitude = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mAdditionalSectionsLabel = in.readString();
        this.mSlideshowSyncEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mKeypadNumber = in.readString();
        this.mBeaconMajor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mBeaconMinor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mBeaconUuid = in.readString();
        this.mPointType = in.readString();
        this.mQuizType = in.readString();
        this.mQuizMaxAttempts = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mQuizMatchText = in.readString();
        this.mQuizCorrectAnswerCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mRelatedQuizAnswers = in.readArrayList(MYTTourStopQuizAnswer.class.getClassLoader());
        this.mSelectedAnswerIds = in.readString();
        this.mCorrectAudioId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mCorrectAudioContentType = in.readString();
        this.mCorrectAudioFileName = in.readString();
        this.mCorrectAudioFileSize = in.readInt();
        this.mCorrectAudioFileHash = in.readString();
        this.mCorrectAudioFileWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mCorrectAudioFileHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIncorrectAudioId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIncorrectAudioContentType = in.readString();
        this.mIncorrectAudioFileName = in.readString();
        this.mIncorrectAudioFileSize = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIncorrectAudioFileHash = in.readString();
        this.mIncorrectAudioFileWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIncorrectAudioFileHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mCorrectAnimationId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mCorrectAnimationContentType = in.readString();
        this.mCorrectAnimationFileName = in.readString();
        this.mCorrectAnimationFileSize = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mCorrectAnimationFileHash = in.readString();
        this.mCorrectAnimationFileWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mCorrectAnimationFileHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIncorrectAnimationId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIncorrectAnimationContentType = in.readString();
        this.mIncorrectAnimationFileName = in.readString();
        this.mIncorrectAnimationFileSize = in.readString();
        this.mIncorrectAnimationFileHash = in.readString();
        this.mIncorrectAnimationFileWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIncorrectAnimationFileHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mQuizCorrect = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mQuizIconId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mQuizIconContentType = in.readString();
        this.mQuizIconFileName = in.readString();
        this.mQuizIconFileSize = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mQuizIconFileHash = in.readString();
        this.mQuizIconFileWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mQuizIconFileHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mBeaconAttributes = in.readString();
    }

    /**
     * Parcelable entry point: createFromParcel delegates to the Parcel constructor, and newArray
     * allocates an empty typed array of the requested size.
     */
    public static final Parcelable.Creator<MYTTourStop> CREATOR = new Parcelable.Creator<MYTTourStop>() {
        @Override
        public MYTTourStop createFromParcel(Parcel source) {
            return new MYTTourStop(source);
        }

        @Override
        public MYTTourStop[] newArray(int size) {
            return new MYTTourStop[size];
        }
    };
}
