/*
 * Opens the app's SQLite database through an ORMLite open helper, creating every tour, collection,
 * geofence and quiz-answer table on a fresh database and stepping an older one forward one schema
 * version at a time. onCreate builds the tables from their entity classes, and onUpgrade replays
 * each version's ALTER TABLE or CREATE TABLE step up to CURRENT_SCHEMA_VERSION, using the
 * table-name constants for the raw SQL. Once the database exists, getTable hands out one cached
 * ORMLite DAO per entity class, and clearTable deletes a table's rows while reporting failure as
 * false instead of throwing.
 */
package com.alsanix.android.eo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbCollectionItemCategoryJoin;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.database.model.MYTDbPotentialAction;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.database.JSAOrmliteOpenHelper;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A database helper class for managing the collection of database tables used for storing all the MYTTour data
 * and other miscellaneous/internal tables.<br/><br/>
 *
 * Whenever adding and/or removing table columns/index/etc... from any table, increase the CURRENT database schema version by 1 and add a switch case
 * to {@link #onUpgrade(SQLiteDatabase, ConnectionSource, int, int)} to perform the necessary DB table alters/index/etc...
 */
@SuppressWarnings("NullableProblems")
public class MYTDbHelper extends JSAOrmliteOpenHelper {

    /*********************************************************
     * SCHEMA VERSIONS
     * Schema version starts at 1 when the table is FIRST created.
     ********************************************************/
    public static final int FIRST_SCHEMA_VERSION = 1;
    /**
     * Must equal the highest version that onUpgrade has a case for. If this rises with no matching
     * case, the loop finds nothing for that step while the stored version still advances. For
     * example, setting it to 30 without a case 30 marks existing databases as version 30 even
     * though no column has been added.
     */
    public static final int CURRENT_SCHEMA_VERSION = 29;
    /**
     * No case in onUpgrade ever matches version 1, because the loop starts at the old version plus
     * one, which is at least 2 for an existing database.
     */
    public static final int SCHEMA_VERSION_1 = 1;
    public static final int SCHEMA_VERSION_2 = 2;
    public static final int SCHEMA_VERSION_3 = 3;
    public static final int SCHEMA_VERSION_4 = 4;
    public static final int SCHEMA_VERSION_5 = 5;
    public static final int SCHEMA_VERSION_6 = 6;
    public static final int SCHEMA_VERSION_7 = 7;
    public static final int SCHEMA_VERSION_8 = 8;
    public static final int SCHEMA_VERSION_9 = 9;
    public static final int SCHEMA_VERSION_10 = 10;
    public static final int SCHEMA_VERSION_11 = 11;
    public static final int SCHEMA_VERSION_12 = 12;
    public static final int SCHEMA_VERSION_13 = 13;
    public static final int SCHEMA_VERSION_14 = 14;
    public static final int SCHEMA_VERSION_15 = 15;
    public static final int SCHEMA_VERSION_16 = 16;
    public static final int SCHEMA_VERSION_17 = 17;
    public static final int SCHEMA_VERSION_18 = 18;
    public static final int SCHEMA_VERSION_19 = 19;
    public static final int SCHEMA_VERSION_20 = 20;
    public static final int SCHEMA_VERSION_21 = 21;
    public static final int SCHEMA_VERSION_22 = 22;
    public static final int SCHEMA_VERSION_23 = 23;
    public static final int SCHEMA_VERSION_24 = 24;
    public static final int SCHEMA_VERSION_25 = 25;
    public static final int SCHEMA_VERSION_26 = 26;
    public static final int SCHEMA_VERSION_27 = 27;
    public static final int SCHEMA_VERSION_28 = 28;
    public static final int SCHEMA_VERSION_29 = 29;
    /********************************************************
     * NON-GPS TABLES
     ********************************************************/
    public static final String COLLECTION_TABLE = "COLLECTION_TABLE"; // ormlite database table name
    public static final String COLLECTION_ITEM_TABLE = "COLLECTION_ITEM_TABLE"; // ormlite database table name
    public static final String COLLECTION_MEDIA_OBJECT_TABLE = "COLLECTION_MEDIA_OBJECT_TABLE"; // ormlite database table name
    public static final String COLLECTION_POTENTIAL_ACTION_TABLE = "COLLECTION_POTENTIAL_ACTION_TABLE"; // ormlite database table name
    public static final String COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE = "COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE"; // ormlite database table name
    public static final String COLLECTION_CATEGORY_TABLE = "COLLECTION_CATEGORY_TABLE"; // ormlite database table name
    /**
     * GEOFENCE_TABLE and COLLECTION_TABLE are the only names in this group that onUpgrade puts
     * into raw SQL (cases 11 and 12). They must equal the table names their entity classes map to,
     * or those ALTER statements fail, and the failure is only printed.
     */
    public static final String GEOFENCE_TABLE = "GEOFENCE_TABLE"; // ormlite database table name
    /********************************************************
     * GPS TABLES
     ********************************************************/
    public static final String TOUR_TABLE = "TOUR_TABLE"; // ormlite database table name
    /**
     * TOUR_TABLE, TOURSTOP_TABLE and TOURSTOPATTACHMENT_TABLE are concatenated into onUpgrade's
     * ALTER TABLE statements, so renaming one without renaming the mapped table breaks upgrades
     * from every older version.
     */
    public static final String TOURSTOP_TABLE = "TOURSTOP_TABLE"; // ormlite database table name
    public static final String TOURSTOP_QUIZ_ANSWER_TABLE = "TOURSTOP_QUIZ_ANSWER_TABLE"; // ormlite database table name
    public static final String TOURSTOPATTACHMENT_TABLE = "TOURSTOPATTACHMENT_TABLE"; // ormlite database table name
    public static final String POLYLINE_TABLE = "POLYLINE_TABLE"; // ormlite database table name
    /********************************************************
     * CUSTOM MEMBERS
     ********************************************************/
    private Map<Class<?>, Dao<?, ?>> mTableMap = new HashMap<>();

    /********************************************************
     * CONSTRUCTORS
     ********************************************************/
    public MYTDbHelper(Context pContext) {
        // The database file is named after the app_name string resource, so changing that string,
        // or translating it per locale, makes the helper open a different database file. Passing
        // CURRENT_SCHEMA_VERSION is what decides whether an existing file gets onUpgrade.
        super(pContext, pContext.getString(R.string.app_name), null, CURRENT_SCHEMA_VERSION);
    }

    /********************************************************
     * SUPERCLASS OVERRIDES
     ********************************************************/
    @Override
    public void onCreate(SQLiteDatabase pDatabase, ConnectionSource pConnectionSource) {
        // Runs only when no database exists yet and builds all twelve tables in their latest
        // shape, so none of onUpgrade's steps apply to a fresh install. Any table that an upgrade
        // step creates must also be listed here.
        try {
            /* MYTTour / MYTTourStop / MYTTourStopAttachment / MYTPolyline */
            TableUtils.createTable(pConnectionSource, MYTTour.class);
            TableUtils.createTable(pConnectionSource, MYTTourStop.class);
            TableUtils.createTable(pConnectionSource, MYTTourStopAttachment.class);
            TableUtils.createTable(pConnectionSource, MYTPolyline.class);
            /* MYTDbCollection / MYTDbCollectionItem / MYTDbMediaObject / MYTDbPotentialAction */
            TableUtils.createTable(pConnectionSource, MYTDbCollection.class);
            TableUtils.createTable(pConnectionSource, MYTDbCollectionItem.class);
            TableUtils.createTable(pConnectionSource, MYTDbMediaObject.class);
            TableUtils.createTable(pConnectionSource, MYTDbPotentialAction.class);
            TableUtils.createTable(pConnectionSource, MYTDbCollectionItemCategoryJoin.class);
            TableUtils.createTable(pConnectionSource, MYTDbCategory.class);
            // The geofence table and the quiz answer table below are also created by upgrade cases
            // 10 and 23. Listing them here keeps fresh and upgraded databases with the same set of
            // tables.
            TableUtils.createTable(pConnectionSource, MYTDbGeoFence.class);
            TableUtils.createTable(pConnectionSource, MYTTourStopQuizAnswer.class);
        } catch (Exception e) {
            // The signature declares no checked exception, so the SQLException from TableUtils is
            // wrapped and rethrown, which makes opening the database fail instead of carrying on
            // with tables missing.
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies every step from pOldVersion + 1 through pNewVersion in ascending order, so a
     * database several versions behind gets each intermediate change. For example, old 20 and new
     * 29 runs cases 21 to 29, nine steps, and no step at or below the old version runs again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase pDatabase, ConnectionSource pConnectionSource, int pOldVersion, int pNewVersion) {
        // This logs at error level, but only when debugging, so release builds record nothing
        // here.
        if (MYTApplication.isDebugging()) {
            JSALogUtil.e("DBHelper onUpgrade | oldV : " + pOldVersion + " | newV : " + pNewVersion);
        }
        // If pNewVersion is not greater than pOldVersion, the loop body never runs and the schema
        // is left unchanged.
        for (int i = pOldVersion + 1; i <= pNewVersion; i++) {
            // The switch has no default branch, so a version number without a case changes
            // nothing.
            switch(i) {
                // Versions 2 to 6 fall through to one break with no schema change, but they still
                // count as steps in the loop.
                case SCHEMA_VERSION_2:
                case SCHEMA_VERSION_3:
                case SCHEMA_VERSION_4:
                case SCHEMA_VERSION_5:
                case SCHEMA_VERSION_6:
                    /* nothing to migrate */
                    break;
                // These execSQL calls are not wrapped in a try block, so an unchecked
                // SQLException, for example from a column that already exists, propagates out of
                // onUpgrade and the upgrade does not complete. Cases 11, 12 and 25 behave
                // differently because they catch the error.
                case SCHEMA_VERSION_7:
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN page_background_color_column " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN title_bar_color_column " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN text_color_column " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN accent_color_column " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN download_button_color_column " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN start_button_color_column " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN delete_button_color_column " + "VARCHAR");
                    break;
                case SCHEMA_VERSION_8:
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN tile_file_extension " + "VARCHAR DEFAULT `.png`");
                    break;
                case SCHEMA_VERSION_9:
                    // TableUtils.createTable throws the checked java.sql.SQLException, which is
                    // why it is caught and rethrown unchecked. These fully qualified classes are
                    // the same ones onCreate uses through its imports.
                    try {
                        TableUtils.createTable(pConnectionSource, com.alsanix.android.eo.database.model.MYTDbCollection.class);
                        TableUtils.createTable(pConnectionSource, com.alsanix.android.eo.database.model.MYTDbCollectionItem.class);
                        TableUtils.createTable(pConnectionSource, com.alsanix.android.eo.database.model.MYTDbMediaObject.class);
                        TableUtils.createTable(pConnectionSource, com.alsanix.android.eo.database.model.MYTDbPotentialAction.class);
                        TableUtils.createTable(pConnectionSource, com.alsanix.android.eo.database.model.MYTDbCollectionItemCategoryJoin.class);
                        TableUtils.createTable(pConnectionSource, com.alsanix.android.eo.database.model.MYTDbCategory.class);
                    } catch(SQLException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                case SCHEMA_VERSION_10:
                    try {
                        // This creates the geofence table that case 11 alters next, so cases 10
                        // and 11 must keep this order.
                        TableUtils.createTable(pConnectionSource, com.alsanix.android.eo.database.model.MYTDbGeoFence.class);
                    } catch(SQLException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                case SCHEMA_VERSION_11:
                    try {
                        // Failures here are caught and only printed, so the loop moves on and the
                        // stored version still advances even if the column was not added.
                        pDatabase.execSQL("ALTER TABLE " + GEOFENCE_TABLE + " ADD COLUMN notification_text " + "VARCHAR DEFAULT ``");
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SCHEMA_VERSION_12:
                    try {
                        // As in case 11, an error is printed and swallowed. Existing collection
                        // rows get display_order 0.
                        pDatabase.execSQL("ALTER TABLE " + COLLECTION_TABLE + " ADD COLUMN display_order " + "INTEGER DEFAULT 0");
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SCHEMA_VERSION_13:
                    // These three coupon columns are added to the tour table in one step, and an
                    // error in any of them stops the upgrade because nothing is caught.
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN has_coupons " + "BOOLEAN DEFAULT FALSE");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN used_coupon " + "BOOLEAN DEFAULT FALSE");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN coupon_button_color_column " + "VARCHAR");
                    break;
                case SCHEMA_VERSION_14:
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN distance " + "DOUBLE DEFAULT FALSE");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN distance_is_return " + "BOOLEAN DEFAULT FALSE");
                    // The space moves into the type string here, but the concatenation gives the
                    // same shape as elsewhere: "tour_type" + " VARCHAR" yields "ADD COLUMN
                    // tour_type VARCHAR".
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN tour_type" + " VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN tour_sub_type" + " VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN length_minutes_max" + " INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN length_hours_max" + " INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN length_days_max" + " INTEGER");
                    break;
                case SCHEMA_VERSION_15:
                    // Only geofence_enabled has a default, so existing stops get 1 there while
                    // latitude, longitude and radius stay NULL.
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_latitude" + " DOUBLE");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_longitude" + " DOUBLE");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_enabled" + " INTEGER DEFAULT 1");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_radius" + " INTEGER");
                    break;
                case SCHEMA_VERSION_16:
                    // Neither column has a default, so tours stored before this step hold NULL in
                    // both.
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN geofences_enabled_column " + "BOOLEAN");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN auto_play_stop_audio_column " + "BOOLEAN");
                    break;
                case SCHEMA_VERSION_17:
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN additional_sections_label " + "VARCHAR");
                    break;
                case SCHEMA_VERSION_18:
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN use_app_color_scheme " + "BOOLEAN");
                    break;
                case SCHEMA_VERSION_19:
                    // This single step alters two tables: the stop table and then the attachment
                    // table.
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN slideshow_sync_enabled " + "BOOLEAN DEFAULT FALSE");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOPATTACHMENT_TABLE + " ADD COLUMN slideshow_sync_start_time " + "INTEGER");
                    break;
                case SCHEMA_VERSION_20:
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN point_type " + "VARCHAR");
                    break;
                case SCHEMA_VERSION_21:
                    // Keypad settings are split across tables, with two columns on the tour and
                    // the per-stop keypad number on the stop.
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN keypad_enabled " + "BOOLEAN");
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN keypad_num_digits " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN keypad_number " + "VARCHAR");
                    break;
                case SCHEMA_VERSION_22:
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOPATTACHMENT_TABLE + " ADD COLUMN image_description " + "VARCHAR");
                    break;
                case SCHEMA_VERSION_23:
                    // This is the largest step: 34 stop columns, namely four quiz settings, four
                    // media groups of seven columns each (id, content type, file name, size, hash,
                    // width, height) and two per-user fields, followed by the answer table. An
                    // ALTER that fails throws before the table is created.
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_type " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_max_attempts " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_match_text " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_answer_count " + "INTEGER");
                    /* Quiz Correct Audio */
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_id " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_content_type " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_file_name " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_file_size " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_file_hash " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_file_width " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_file_height " + "INTEGER");
                    /* Quiz Incorrect Audio */
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_id " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_content_type " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_file_name " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_file_size " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_file_hash " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_file_width " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_file_height " + "INTEGER");
                    /* Quiz Correct Animation */
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_id " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_content_type " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_file_name " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_file_size " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_file_hash " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_file_width " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_file_height " + "INTEGER");
                    /* Quiz Incorrect Animation */
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_id " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_content_type " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_file_name " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_file_size " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_file_hash " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_file_width " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_file_height " + "INTEGER");
                    /* USER SPECIFIC QUIZ INFO */
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct " + "BOOLEAN");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_users_selected_answers " + "VARCHAR");
                    try {
                        // The answer table is created after all of this step's ALTER statements,
                        // and any failure is rethrown unchecked.
                        TableUtils.createTable(pConnectionSource, com.alsanix.android.eo.object.MYTTourStopQuizAnswer.class);
                    } catch(SQLException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                case SCHEMA_VERSION_24:
                    // The quiz icon uses the same seven-column media pattern as the case 23 audio
                    // and animation groups.
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_id " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_content_type " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_file_name " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_file_size " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_file_hash " + "VARCHAR");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_file_width " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_file_height " + "INTEGER");
                    break;
                case SCHEMA_VERSION_25:
                    // All three ALTER statements share one try block, so if beacon_major fails,
                    // beacon_uuid and beacon_minor are skipped too. The failure is only printed
                    // and the version still advances.
                    try {
                        pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN beacon_major " + "INTEGER");
                        pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN beacon_uuid " + "VARCHAR");
                        pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN beacon_minor " + "INTEGER");
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SCHEMA_VERSION_26:
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN audio_preview " + "VARCHAR");
                    break;
                case SCHEMA_VERSION_27:
                    // The altitude bounds are added without defaults, so stops stored before this
                    // step hold NULL for both.
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_min_altitude " + "INTEGER");
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_max_altitude " + "INTEGER");
                    break;
                case SCHEMA_VERSION_28:
                    pDatabase.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN beacon_attributes " + "VARCHAR");
                    break;
                case SCHEMA_VERSION_29:
                    // This is the last case and matches CURRENT_SCHEMA_VERSION. A new schema
                    // version needs both a raised constant and a case 30 here.
                    pDatabase.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN description_unformatted " + "VARCHAR");
                    break;
            }
        }
    }

    /********************************************************
     * CUSTOM API
     ********************************************************/
    @SuppressWarnings("unchecked")
    public <T, ID> Dao<T, ID> getTable(Class<T> pClass) {
        // Looks up the DAO cached for this class. The cast is unchecked, so ID is whatever type
        // the caller infers and is not compared with the entity's real id type.
        Dao<T, ID> myDao = (Dao<T, ID>) mTableMap.get(pClass);
        // A cache hit returns the same DAO instance for every later call with this class.
        if (myDao != null) return myDao;
        try {
            // A class seen for the first time gets its DAO built through ORMLite's getDao.
            myDao = getDao(pClass);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the caller receives null and nothing is cached, so the next call for this
            // class tries getDao again.
            return null;
        }
        // Only DAOs that were built successfully are stored in the map.
        mTableMap.put(pClass, myDao);
        return myDao;
    }

    public <T> boolean clearTable(Class<T> pClass) {
        // Starts as true and is set to false only in the catch block, so callers get a boolean
        // instead of an exception.
        boolean isSuccess = true;
        try {
            // This deletes every row but keeps the table and its columns. It runs on the helper's
            // own connection source, not on a DAO from getTable.
            TableUtils.clearTable(getConnectionSource(), pClass);
        } catch (Exception e) {
            // The log line includes the class and the exception, which is the only record of why
            // clearing failed.
            Log.e("MYT", "Unable to clear table: " + pClass, e);
            isSuccess = false;
        }
        return isSuccess;
    }
}
