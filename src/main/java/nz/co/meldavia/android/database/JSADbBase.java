package nz.co.meldavia.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

/**
 * A base for a class that manages database operations on a single table.
 *
 * @param <T> the class that the database operations take (i.e. insert, update, etc).
 * @param <Q> the class that specifies the query parameters (such as which columns to load, etc)
 * @param <U> the class that specifies the update parameters (such as which columns are involved in the update, etc)
 */
public abstract class JSADbBase<T, Q extends JSADbBase.QueryParams, U extends JSADbBase.UpdateParams> {

    // sqlite constants
    protected static final String SQLITE_UNIQUE = "UNIQUE";
    protected static final String SQLITE_NOT_NULL = "NOT NULL";
    protected static final String SQLITE_PRIMARY_KEY = "PRIMARY KEY";
    protected static final String SQLITE_AUTOINCREMENT = "AUTOINCREMENT";
    protected static final String SQLITE_INTEGER = "INTEGER";
    protected static final String SQLITE_TEXT = "TEXT";
    protected static final String SQLITE_REAL = "REAL";
    protected static final String SQLITE_BLOB = "BLOB";

    // constants
    protected static final int PROCESS_INSERT = 0;
    protected static final int PROCESS_INSERT_OR_UPDATE = 1;
    protected static final int PROCESS_INSERT_OR_IGNORE = 2;
    protected static final int PROCESS_UPDATE = 3;
    /**
     * These defaults, in milliseconds, give each chunked transaction about 1 s of work followed by
     * a 0.5 s pause. processChunkedItems raises any smaller value to MIN_CHUNK_OPERATION_TIME or
     * MIN_CHUNK_SLEEP_TIME.
     */
    protected static final long DEFAULT_CHUNK_OPERATION_TIME = 1000L;
    protected static final long DEFAULT_CHUNK_SLEEP_TIME = 500L;
    protected static final int MIN_CHUNK_SIZE = 1;
    protected static final long MIN_CHUNK_OPERATION_TIME = 100L;
    protected static final long MIN_CHUNK_SLEEP_TIME = 100L;

    protected final boolean mLogTimings;

    /**
     * expand if the subclass needs more than 1 column that comprises the unique key, override this for ultimate control
     */
    protected String[] getUniqueColumnNames() {
        // The names returned here must line up by position and by count with getUniqueIds, because
        // buildWhereClauseForEqualColumns pairs them index by index and throws when the lengths
        // differ.
        return new String[] { getUniqueColumnName() };
    }
    /**
     * expand if the subclass needs more than 1 column that comprises the unique key, override this for ultimate control
     */
    protected String[] getUniqueIds(T item) {
        // Each entry may be null, in which case that column is matched with IS NULL and gets no
        // bound argument. The order must match getUniqueColumnNames.
        return new String[] { getUniqueId(item) };
    }
    public JSADbBase() {
        this(false);
    }

    public JSADbBase(boolean logTimings) {
        mLogTimings = logTimings;
    }

    /**
     * creates the table for the first time. This method is called by the SQLiteOpenHelper that uses this JSADbBase
     *
     * @param db the SQLiteDatabase passed by the SQLiteOpenHelper to create the table in
     */
    public abstract void createTable(SQLiteDatabase db) throws Exception;

    /**
     * upgrades the database to a new version. This method is called by the SQLiteOpenHelper that uses this JSADbBase
     *
     * @param db         the SQLiteDatabase passed by the SQLiteOpenHelper to upgrade
     * @param oldVersion old version of the database
     * @param newVersion new version that the database is being upgraded to
     */
    public abstract void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception;

    /**
     * the table name that the subclass implementation specifies
     *
     * @return the table name
     */
    public abstract String getTableName();

    /**
     * the COLUMN name that the subclass implementation specifies for a unique column name. It should be unique across all rows.
     *
     * @return the unique column name
     */
    protected abstract String getUniqueColumnName();

    /**
     * the unique id for a row of a given item, as specified by the implementation of this method in the subclass.
     *
     * @param item the item to obtain the unique row id for, as specified in the implementation
     * @return the unique id of the row
     */
    protected abstract String getUniqueId(T item);

    // ===================================================
    // passing a list of items or chunked items/methods
    // ===================================================

    public boolean insertItems(List<? extends T> items, SQLiteDatabase db) {
        return insertItems(items, db, null);
    }

    public boolean insertItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
        return processItems(PROCESS_INSERT, items, db, updateParams);
    }

    public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase db) {
        return insertChunkedItems(items, db, null);
    }

    public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
        return insertChunkedItems(items, db, DEFAULT_CHUNK_OPERATION_TIME, DEFAULT_CHUNK_SLEEP_TIME, updateParams);
    }

    public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime) {
        return insertChunkedItems(items, db, chunkOperationTime, chunkSleepTime, null);
    }

    public boolean insertChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime, U updateParams) {
        return processChunkedItems(PROCESS_INSERT, items, db, chunkOperationTime, chunkSleepTime, updateParams);
    }

    public boolean updateItems(List<? extends T> items, SQLiteDatabase db) {
        return updateItems(items, db, null);
    }

    public boolean updateItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
        return processItems(PROCESS_UPDATE, items, db, updateParams);
    }

    public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase db) {
        return updateChunkedItems(items, db, null);
    }

    public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
        return updateChunkedItems(items, db, DEFAULT_CHUNK_OPERATION_TIME, DEFAULT_CHUNK_SLEEP_TIME, updateParams);
    }

    public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime) {
        return updateChunkedItems(items, db, chunkOperationTime, chunkSleepTime, null);
    }

    public boolean updateChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime, U updateParams) {
        return processChunkedItems(PROCESS_UPDATE, items, db, chunkOperationTime, chunkSleepTime, updateParams);
    }

    public boolean insertOrUpdateItems(List<? extends T> items, SQLiteDatabase db) {
        return insertOrUpdateItems(items, db, null);
    }

    public boolean insertOrUpdateItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
        return processItems(PROCESS_INSERT_OR_UPDATE, items, db, updateParams);
    }

    public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db) {
        return insertOrUpdateChunkedItems(items, db, null);
    }

    public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
        return insertOrUpdateChunkedItems(items, db, DEFAULT_CHUNK_OPERATION_TIME, DEFAULT_CHUNK_SLEEP_TIME, updateParams);
    }

    public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime) {
        return insertOrUpdateChunkedItems(items, db, chunkOperationTime, chunkSleepTime, null);
    }

    public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime, U updateParams) {
        return processChunkedItems(PROCESS_INSERT_OR_UPDATE, items, db, chunkOperationTime, chunkSleepTime, updateParams);
    }

    public boolean insertOrIgnoreItems(List<? extends T> items, SQLiteDatabase db) {
        return insertOrIgnoreItems(items, db, null);
    }

    public boolean insertOrIgnoreItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
        return processItems(PROCESS_INSERT_OR_IGNORE, items, db, updateParams);
    }

    public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase db) {
        return insertOrIgnoreChunkedItems(items, db, null);
    }

    public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase db, U updateParams) {
        return insertOrIgnoreChunkedItems(items, db, DEFAULT_CHUNK_OPERATION_TIME, DEFAULT_CHUNK_SLEEP_TIME, updateParams);
    }

    public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime) {
        return insertOrIgnoreChunkedItems(items, db, chunkOperationTime, chunkSleepTime, null);
    }

    public boolean insertOrIgnoreChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationTime, long chunkSleepTime, U updateParams) {
        return processChunkedItems(PROCESS_INSERT_OR_IGNORE, items, db, chunkOperationTime, chunkSleepTime, updateParams);
    }

    /**
     * handles the processing of a set of items
     * @param processingCode one of the PROCESS_* codes
     * @param items the items to process
     * @param db the database to use
     * @param updateParams the update params
     * @return <code>true</code> if processed successfully, <code>false</code> otherwise
     */
    protected boolean processItems(int processingCode, List<? extends T> items, SQLiteDatabase db, U updateParams) {
        // A null or closed database, or a null list, is a failure. An empty list counts as success
        // and never opens a transaction.
        if (db == null || !db.isOpen() || items == null) {
            return false;
        }

        if (items.size() == 0) {
            return true;
        }

        if (mLogTimings) {
            JSALogUtil.resetTime(JSADbBase.class);
        }

        if (mLogTimings) {
            int count = items.size();
            JSALogUtil.logTime(JSADbBase.class, "processing " + count + " item(s)");
        }

        // All items share one transaction. The first failing item throws, which skips
        // setTransactionSuccessful, so endTransaction rolls back every item of this call,
        // including those already written.
        db.beginTransaction();
        try {

            for (T item : items) {
                boolean success = false;

                switch (processingCode) {
                    case PROCESS_INSERT:
                        success = insertItem(item, db, updateParams);
                        break;
                    case PROCESS_INSERT_OR_UPDATE:
                        success = insertOrUpdateItem(item, db, updateParams);
                        break;
                    case PROCESS_INSERT_OR_IGNORE:
                        success = insertOrIgnoreItem(item, db, updateParams);
                        break;
                    case PROCESS_UPDATE:
                        success = updateItem(item, db, updateParams);
                        break;
                    // Unknown processing codes treat every item as a success, so the transaction
                    // commits with nothing written.
                    default:
                        success = true;
                        break;
                }

                if (!success) {
                    // A failed item is turned into an exception so that control reaches the
                    // rollback path. The message lists the item's unique ids joined by commas.
                    throw new Exception("error processing item: (" + JSAArrayUtil.join(getUniqueIds(item), ",") + ")");
                }

            }

            if (mLogTimings) {
                JSALogUtil.logTime(JSADbBase.class, "complete");
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            JSALogUtil.e("error processing items", e, JSADbBase.class, getClass());
            // Returning from catch still runs the finally block, so the transaction is always
            // ended, here without being marked successful.
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * handles the processing of a set of items, in chunks and between periods of sleep
     * @param processingCode one of the PROCESS_* codes
     * @param items the items to process
     * @param db the database to use
     * @param chunkTime the amount of time in milliseconds for each chunk
     * @param sleepTime the amount of time in milliseconds to sleep between each chunk
     * @param updateParams the update params
     * @return <code>true</code> if processed successfully, <code>false</code> otherwise
     */
    protected boolean processChunkedItems(int processingCode, List<? extends T> items, SQLiteDatabase db, long chunkTime, long sleepTime, U updateParams) {
        if (db == null || !db.isOpen() || items == null) {
            return false;
        }

        // Both durations are raised to their minimums, so a chunk time of 0 becomes 100 ms. This
        // also keeps the inner call from being handed a chunk time of 0, which would process
        // nothing and stop the loop from advancing.
        chunkTime = Math.max(MIN_CHUNK_OPERATION_TIME, chunkTime);
        sleepTime = Math.max(MIN_CHUNK_SLEEP_TIME, sleepTime);

        int size = items.size();
        int index = 0;

        if (size == 0) {
            return true;
        }

        // Each pass commits its own transaction. If a later chunk fails, this returns false, but
        // the rows committed by earlier chunks remain.
        do {

            // -1 marks a failed or rolled-back chunk. Any other value is the count that was
            // committed.
            int processedCount = processChunkedItems(processingCode, items, db, index, chunkTime, updateParams);
            if (processedCount == -1) {
                return false;
            }

            index += processedCount;

            try {
                // The pause between transactions gives other users of the database a chance to get
                // in. It also runs once after the final chunk. An interrupt only cuts that one
                // pause short, and the loop goes on.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // sleep interrupted
            }

        } while (index < size);

        return true;
    }

    /**
     * handles the processing of a set of items, up to a chunkTime duration (in milliseconds), starting at startIndex
     * @param processingCode one of the PROCESS_* codes
     * @param items the items to process
     * @param db the database to use
     * @param startIndex the index to start at
     * @param chunkTime the maximum amount of time of each chunk to spend processing the items (in milliseconds)
     * @param updateParams the update params
     * @return the number of items processed, processed successfully, <code>-1</code> otherwise
     */
    protected int processChunkedItems(int processingCode, List<? extends T> items, SQLiteDatabase db, int startIndex, long chunkTime, U updateParams) {
        if (db == null || !db.isOpen() || items == null) {
            return -1;
        }

        int size = items.size();

        if (size == 0) {
            return 0;
        }

        // startIndex must point inside the list. The outer loop only calls this while index <
        // size, so a valid call never hits this check.
        if (startIndex < 0 || startIndex >= items.size() || chunkTime < 0) {
            return -1;
        }

        if (mLogTimings) {
            JSALogUtil.resetTime(JSADbBase.class);
        }

        if (mLogTimings) {
            String time = JSATimeUtil.humanReadableDuration(chunkTime, true);
            JSALogUtil.logTime(JSADbBase.class, "processing chunked items for " + time);
        }

        long startTime = System.currentTimeMillis();

        int index = startIndex;

        db.beginTransaction();
        try {

            // Time is checked before each item, so any positive chunkTime processes at least one
            // item per call, because elapsed time starts near 0. An item that is already running
            // is never cut short, so a chunk can overrun chunkTime by the length of its last item.
            while (index < size && (System.currentTimeMillis() - startTime) < chunkTime) {
                boolean success = false;

                switch (processingCode) {
                    case PROCESS_INSERT:
                        success = insertItem(items.get(index), db, updateParams);
                        break;
                    case PROCESS_INSERT_OR_UPDATE:
                        success = insertOrUpdateItem(items.get(index), db, updateParams);
                        break;
                    case PROCESS_INSERT_OR_IGNORE:
                        success = insertOrIgnoreItem(items.get(index), db, updateParams);
                        break;
                    case PROCESS_UPDATE:
                        success = updateItem(items.get(index), db, updateParams);
                        break;
                    default:
                        success = true;
                        break;
                }

                if (!success) {
                    throw new Exception("error processing chunked item: (" + JSAArrayUtil.join(getUniqueIds(items.get(index)), ",") + ")");
                }

                index++;

            }

            if (mLogTimings) {
                JSALogUtil.logTime(JSADbBase.class, "complete");
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            JSALogUtil.e("error processing chunked items", e, JSADbBase.class, getClass());
            // -1 means nothing from this chunk was kept, because endTransaction rolls it back.
            return -1;
        } finally {
            db.endTransaction();
        }

        // This is the count of items committed in this chunk. For example, startIndex 40 with the
        // loop ending at index 65 returns 25, and the caller advances by that amount.
        return index - startIndex; // number processed
    }

    // ===================================================
    // individual item methods
    // ===================================================

    public boolean insertOrUpdateItem(T item, SQLiteDatabase db) {
        return insertOrUpdateItem(item, db, null);
    }

    public boolean insertOrUpdateItem(T item, SQLiteDatabase db, U updateParams) {

        if (item == null) {
            return false;
        }

        // This runs as two statements, a lookup and then a write. Inside processItems both run in
        // the same transaction.
        if (exists(item, db)) {
            return updateItem(item, db, updateParams);
        } else {
            return insertItem(item, db, updateParams);
        }

    }

    public boolean insertOrIgnoreItem(T item, SQLiteDatabase db) {
        return insertOrIgnoreItem(item, db, null);
    }

    public boolean insertOrIgnoreItem(T item, SQLiteDatabase db, U updateParams) {

        if (item == null) {
            return false;
        }

        // An item that already exists counts as a success, so under processItems it does not
        // trigger a rollback.
        if (exists(item, db)) {
            return true;
        } else {
            return insertItem(item, db, updateParams);
        }

    }

    public boolean insertItem(T item, SQLiteDatabase db) {
        return insertItem(item, db, null);
    }

    public boolean insertItem(T item, SQLiteDatabase db, U updateParams) {
        return insertItemReturningRowId(item, db, updateParams) != -1;
    }

    /**
     * same as <code>insertItem</code>, but returns the SQLite rowId too
     *
     * @param item  item to inert
     * @param db    database to use
     * @return the rowId, or -1 if an error occurred
     */
    public long insertItemReturningRowId(T item, SQLiteDatabase db) {
        return insertItemReturningRowId(item, db, null);
    }

    /**
     * same as <code>insertItem</code>, but returns the SQLite rowId too
     *
     * @param item         item to insert
     * @param db           database to use
     * @param updateParams specify how the columns are used (i.e. IGNORE, etc)
     * @return the rowId, or -1 if an error occurred
     */
    public long insertItemReturningRowId(T item, SQLiteDatabase db, U updateParams) {
        if (db == null || !db.isOpen() || item == null) {
            return -1;
        }

        ContentValues values = getContentValuesForInsert(item, db, updateParams);

        // The first unique column is given to insert as its null-column hack, so an empty
        // ContentValues still produces valid SQL. The result is -1 when SQLite rejects the row,
        // for example on a UNIQUE conflict.
        return db.insert(getTableName(), getUniqueColumnNames()[0], values);
    }

    public boolean updateItem(T item, SQLiteDatabase db) {
        return updateItem(item, db, (U)null);
    }

    public boolean updateItem(T item, SQLiteDatabase db, U updateParams) {
        if (db == null || !db.isOpen() || item == null) {
            return false;
        }

        ContentValues values = getContentValuesForUpdate(item, db, updateParams);
        String[] uniqueIds = getUniqueIds(item);
        // Null ids are dropped from the arguments because the where clause writes those columns as
        // IS NULL, with no placeholder. For example, ids {"7", null} on columns {a, b} give "a = ?
        // AND b IS NULL " with arguments {"7"}.
        String[] whereArgs = JSAArrayUtil.toArray(JSAArrayUtil.filter(uniqueIds, new JSAFilterUtil.NonNullFilterFunction()), String.class);
        // A count of 0 or more than 1 counts as failure. Under processItems either case rolls back
        // the whole batch.
        return db.update(getTableName(),
                values,
                buildWhereClauseForEqualColumns(getUniqueColumnNames(), uniqueIds),
                whereArgs) == 1; // make sure only 1 row was updated!
    }

    public boolean updateItem(T item, SQLiteDatabase db, String[] columns) {
        return updateItem(item, db, columns, null);
    }

    public boolean updateItem(T item, SQLiteDatabase db, String[] columns, U updateParams) {
        if (db == null || !db.isOpen() || item == null) {
            return false;
        }

        // Only the requested columns are written. Any other column that getContentValuesForUpdate
        // returns is removed first.
        ContentValues values = getContentValuesForUpdate(item, db, columns, updateParams);
        String[] uniqueIds = getUniqueIds(item);
        String[] whereArgs = JSAArrayUtil.toArray(JSAArrayUtil.filter(uniqueIds, new JSAFilterUtil.NonNullFilterFunction()), String.class);
        return db.update(getTableName(),
                values,
                buildWhereClauseForEqualColumns(getUniqueColumnNames(), uniqueIds),
                whereArgs) == 1; // make sure only 1 row was updated!
    }

    public boolean updateRow(String id, ContentValues values, SQLiteDatabase db) {
        if (db == null || !db.isOpen() || id == null || values == null) {
            return false;
        }

        // This matches the single unique column only. It succeeds only when exactly one row
        // changed.
        if (db.update(getTableName(), values, getUniqueColumnName() + " =? ", new String[] {id}) == 1) {
            return true;
        }

        return false;
    }

    public int updateSelectedRows(List<String> ids, ContentValues values, SQLiteDatabase db) {
        // An empty list returns 0 before the SQL is built, since "IN ()" with no ids would not be
        // a valid query.
        if (db == null || !db.isOpen() || ids == null || ids.size() == 0 || values == null) {
            return 0;
        }

        // One "?" is created per id, so the number of placeholders always equals the number of
        // bound arguments. For example, 3 ids give "IN (?,?,?)".
        ArrayList<String> placeholders = JSAArrayUtil.map(ids, new JSAArrayUtil.MapFunction<String, String>() {
            @Override
            public String map(String item) {
                return "?";
            }
        });

        String[] idsArray = JSAArrayUtil.toArray(ids, String.class);
        String joinedPlaceholders = JSAArrayUtil.join(placeholders, ",");
        return db.update(getTableName(), values, getUniqueColumnName() + " IN (" + joinedPlaceholders + ")", idsArray);
    }

    public int updateSelectedRows(String columnName, String columnValue, ContentValues values, SQLiteDatabase db) {
        if (db == null || !db.isOpen() || columnName == null || values == null) {
            return 0;
        }

        // The value is always bound with "=?", so unlike the other selectors a null columnValue
        // does not become IS NULL.
        return db.update(getTableName(), values, columnName + " =? ", new String[] {columnValue});
    }

    public T getItem(String id, SQLiteDatabase db, boolean idOnLoad) {
        return getItem(id, db, idOnLoad, null);
    }

    public T getItem(String id, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        if (id == null || db == null || !db.isOpen()) {
            return null;
        }

        // The id is looked up in the first unique column only. Any further unique columns are
        // ignored. If several rows match, the first one loaded is returned.
        List<T> items = getSelectedItems(getUniqueColumnName(), id, db, idOnLoad, queryParams);
        if (items == null || items.size() == 0) {
            return null;
        }

        return items.get(0);
    }

    public T getItem(T item, SQLiteDatabase db, boolean idOnLoad) {
        return getItem(item, db, idOnLoad, null);
    }

    public T getItem(T item, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        if (item == null || db == null || !db.isOpen()) {
            return null;
        }

        // This matches on all unique columns, with null ids matched by IS NULL.
        List<T> items = getSelectedItems(getUniqueColumnNames(), getUniqueIds(item), db, idOnLoad, queryParams);
        if (items == null || items.size() == 0) {
            return null;
        }

        return items.get(0);
    }

    public Cursor getItemCursor(String id, SQLiteDatabase db, boolean idOnLoad) {
        return getItemCursor(id, db, idOnLoad, null);
    }

    public Cursor getItemCursor(String id, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        return getItemCursor(id, db, true, idOnLoad, queryParams);
    }

    public Cursor getItemCursor(String id, SQLiteDatabase db, boolean useId, boolean idOnLoad) {
        return getItemCursor(id, db, useId, idOnLoad, null);
    }

    /**
     * The returned cursor is moved to its first row, if it has one
     *
     * @param id      the unique id of the item to load
     * @param db      the database to use
     * @param useId   the Cursor uses _ROWID_ as _id
     * @param idOnLoad whether to have the Cursor .loadItemFromCursor() set the id field of the loaded item
     * @param queryParams the params to use for the query, should conform to the specified implementation
     * @return the cursor for the item, or <code>null</code> if not queried
     */
    public Cursor getItemCursor(String id, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams) {
        if (id == null || db == null || !db.isOpen()) {
            return null;
        }

        Cursor cursor = getSelectedItemsCursor(getUniqueColumnName(), id, db, useId, idOnLoad, queryParams);
        // An empty cursor is returned unmoved, so callers should check getCount before reading.
        // Otherwise the cursor is left on its first row.
        if (cursor.getCount() == 0) {
            return cursor;
        }

        cursor.moveToFirst();

        return cursor;
    }

    public Cursor getItemCursor(T item, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams) {
        if (item == null || db == null || !db.isOpen()) {
            return null;
        }

        Cursor cursor = getSelectedItemsCursor(getUniqueColumnNames(), getUniqueIds(item), db, useId, idOnLoad, queryParams);
        if (cursor.getCount() == 0) {
            return cursor;
        }

        cursor.moveToFirst();

        return cursor;
    }

    public List<T> getItems(String[] ids, SQLiteDatabase db, boolean idOnLoad) {
        return getItems(ids, db, idOnLoad, null);
    }

    public List<T> getItems(String[] ids, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        return getItems(JSAArrayUtil.toArrayList(ids), db, idOnLoad, queryParams);
    }

    public List<T> getItems(List<String> ids, SQLiteDatabase db, boolean idOnLoad) {
        return getItems(ids, db, idOnLoad, null);
    }

    public List<T> getItems(List<String> ids, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        if (ids == null || db == null || !db.isOpen()) {
            return null;
        }

        Cursor c = null;

        try {

            // The _id alias is not requested because items are built through loadItemFromCursor
            // rather than a CursorAdapter.
            c = getItemsCursor(ids, db, false, idOnLoad, queryParams);
            return loadItemsFromCursor(c, db, idOnLoad, queryParams);

        } finally {
            // The cursor is closed here even when loading throws, so the caller never owns it.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    public Cursor getItemsCursor(String[] ids, SQLiteDatabase db, boolean idOnLoad) {
        return getItemsCursor(ids, db, idOnLoad, null);
    }

    public Cursor getItemsCursor(String[] ids, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        return getItemsCursor(ids, db, true, idOnLoad, queryParams);
    }

    public Cursor getItemsCursor(String[] ids, SQLiteDatabase db, boolean useId, boolean idOnLoad) {
        return getItemsCursor(ids, db, useId, idOnLoad, null);
    }

    /**
     * @param ids a String array of ids to select
     * @param db  the database to use
     * @return a Cursor over the rows with the given ids
     * @see JSADbBase#getItemsCursor(List, SQLiteDatabase, boolean)
     */
    public Cursor getItemsCursor(String[] ids, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams) {
        return getItemsCursor(JSAArrayUtil.toArrayList(ids), db, useId, idOnLoad, queryParams);
    }

    public Cursor getItemsCursor(List<String> ids, SQLiteDatabase db, boolean idOnLoad) {
        return getItemsCursor(ids, db, idOnLoad, null);
    }

    public Cursor getItemsCursor(List<String> ids, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        return getItemsCursor(ids, db, true, idOnLoad, queryParams);
    }

    /**
     * @param ids the list of ids to select
     * @param db  the database to use
     * @return a Cursor over the rows with the given ids
     * @see JSADbBase#getItemCursor(String, SQLiteDatabase, boolean)
     */
    public Cursor getItemsCursor(List<String> ids, SQLiteDatabase db, boolean useId, boolean idOnLoad) {
        return getItemsCursor(ids, db, useId, idOnLoad, null);
    }

    public Cursor getItemsCursor(List<String> ids, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams) {
        if (db == null || !db.isOpen()) {
            return null;
        }

        ArrayList<String> placeholders = JSAArrayUtil.map(ids, new JSAArrayUtil.MapFunction<String, String>() {
            @Override
            public String map(String item) {
                return "?";
            }
        });

        String[] idsArray = JSAArrayUtil.toArray(ids, String.class);
        String joinedPlaceholders = JSAArrayUtil.join(placeholders, ",");
        // "_ROWID_ as _id" provides the _id column that Android's CursorAdapter requires. The
        // caller owns the returned cursor and must close it.
        return db.rawQuery("SELECT " + (useId ? "*, _ROWID_ as _id" : "*") + " FROM " + getTableName() + " WHERE " + getUniqueColumnName() + " IN (" + joinedPlaceholders + ")", idsArray);
    }

    public List<T> getAllItems(SQLiteDatabase db, boolean idOnLoad) {
        return getAllItems(db, idOnLoad, null);
    }

    /**
     * loads all items from the database
     *
     * @param db the database to use
     * @return the list of items, or <code>null</code> if <code>db</code> is closed
     */
    public List<T> getAllItems(SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        Cursor c = null;

        if (db == null || !db.isOpen()) {
            return null;
        }

        try {

            c = getAllItemsCursor(db, false, idOnLoad, queryParams);
            return loadItemsFromCursor(c, db, idOnLoad, queryParams);

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    public int getAllItemsCount(SQLiteDatabase db, boolean idOnLoad) {
        return getAllItemsCount(db, idOnLoad, null);
    }

    public int getAllItemsCount(SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        if (db == null || !db.isOpen()) {
            return -1;
        }

        // idOnLoad and queryParams do not affect the count. It always counts every row in the
        // table.
        return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + getTableName(), null);
    }

    public Cursor getAllItemsCursor(SQLiteDatabase db, boolean idOnLoad) {
        return getAllItemsCursor(db, idOnLoad, null);
    }

    public Cursor getAllItemsCursor(SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        return getAllItemsCursor(db, true, idOnLoad, queryParams);
    }

    /**
     * @param db the database to query on
     * @return a Cursor over all rows of the table
     * @see JSADbBase#getAllItemsCursor(SQLiteDatabase, boolean)
     */
    public Cursor getAllItemsCursor(SQLiteDatabase db, boolean useId, boolean idOnLoad) {
        return getAllItemsCursor(db, useId, idOnLoad, null);
    }

    public Cursor getAllItemsCursor(SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams) {
        if (db == null || !db.isOpen()) {
            return null;
        }

        // There is no WHERE or ORDER BY clause, so row order, and therefore the index used by
        // getAllItemsItem, is whatever order SQLite returns.
        return db.rawQuery("SELECT " + (useId ? "*, _ROWID_ as _id" : "*") + " FROM " + getTableName(), null);
    }

    public T getAllItemsItem(SQLiteDatabase db, int index, boolean idOnLoad) {
        return getAllItemsItem(db, index, idOnLoad, null);
    }

    /**
     * get an item from all items of the table
     *
     * @param db    the database to use
     * @param index the index of the item to obtain
     * @return the item, if the index was valid, or <code>null</code> otherwise
     */
    public T getAllItemsItem(SQLiteDatabase db, int index, boolean idOnLoad, Q queryParams) {
        Cursor c = null;

        if (db == null || !db.isOpen()) {
            return null;
        }

        try {
            c = getAllItemsCursor(db, false, idOnLoad, queryParams);
            // moveToPosition returns false for a negative index or one past the last row, which
            // gives null here.
            if (!c.moveToPosition(index)) {
                return null;
            }

            return loadItemFromCursor(c, db, idOnLoad, queryParams);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

    }

    public T getSelectedItem(String columnName, String columnValue, SQLiteDatabase db, boolean idOnLoad) {
        return getSelectedItem(columnName, columnValue, db, idOnLoad, null);
    }

    public T getSelectedItem(String columnName, String columnValue, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        return getSelectedItem(new String[]{columnName}, new String[]{columnValue}, db, idOnLoad, queryParams);
    }

    public T getSelectedItem(String[] columns, String[] values, SQLiteDatabase db, boolean idOnLoad) {
        return getSelectedItem(columns, values, db, idOnLoad, null);
    }

    public T getSelectedItem(String[] columns, String[] values, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        Cursor c = null;

        // The values array must have one entry per column, because the where clause pairs them by
        // index.
        if (db == null || !db.isOpen() || columns == null || columns.length == 0 || values == null || values.length != columns.length) {
            return null;
        }

        T item = null;

        try {
            // A limit of 1 is used, so the database never returns more than the single row this
            // method keeps.
            c = getSelectedItemsCursor(columns, values, db, false, idOnLoad, queryParams, 1);
            List<T> selectedItems = loadItemsFromCursor(c, db, idOnLoad, queryParams);
            if (selectedItems.size() != 0) {
                item = selectedItems.get(0);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return item;
    }

    public List<T> getSelectedItems(String columnName, String columnValue, SQLiteDatabase db, boolean idOnLoad) {
        return getSelectedItems(columnName, columnValue, db, idOnLoad, null);
    }

    public List<T> getSelectedItems(String columnName, String columnValue, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        return getSelectedItems(columnName, columnValue, db, idOnLoad, queryParams, -1);
    }

    public List<T> getSelectedItems(String columnName, String columnValue, SQLiteDatabase db, boolean idOnLoad, Q queryParams, int limit) {
        return getSelectedItems(new String[]{columnName}, new String[]{columnValue}, db, idOnLoad, queryParams, limit);
    }

    public List<T> getSelectedItems(String[] columns, String[] values, SQLiteDatabase db, boolean idOnLoad) {
        return getSelectedItems(columns, values, db, idOnLoad, null);
    }

    public List<T> getSelectedItems(String[] columns, String[] values, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        return getSelectedItems(columns, values, db, idOnLoad, queryParams, -1);
    }

    public List<T> getSelectedItems(String[] columns, String[] values, SQLiteDatabase db, boolean idOnLoad, Q queryParams, int limit) {
        Cursor c = null;

        if (db == null || !db.isOpen() || columns == null || columns.length == 0 || values == null || values.length != columns.length) {
            return null;
        }

        List<T> items;

        try {
            c = getSelectedItemsCursor(columns, values, db, false, idOnLoad, queryParams, limit);
            items = loadItemsFromCursor(c, db, idOnLoad, queryParams);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return items;
    }

    public List<T> getSelectedItems(String columnName, String[] columnValues, SQLiteDatabase db, boolean idOnLoad) {
        return getSelectedItems(columnName, columnValues, db, true, idOnLoad, null);
    }

    public List<T> getSelectedItems(String columnName, String[] columnValues, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams) {
        return getSelectedItems(columnName, columnValues, db, useId, idOnLoad, queryParams, -1);
    }

    public List<T> getSelectedItems(String columnName, String[] columnValues, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams, int limit) {
        Cursor c = null;

        if (db == null || !db.isOpen() || columnName == null || columnValues == null) {
            return null;
        }

        List<T> items;

        try {
            // This overload treats columnName as a complete where clause and binds columnValues to
            // its placeholders, so its selectors are not limited to one column.
            c = getSelectedItemsCursor(columnName, columnValues, db, false, idOnLoad, queryParams, limit);
            items = loadItemsFromCursor(c, db, idOnLoad, queryParams);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return items;
    }

    public List<T> getSelectedItemsIn(String columnName, List<String> columnIns, SQLiteDatabase db, boolean idOnLoad) {
        return getSelectedItemsIn(columnName, columnIns, db, true, idOnLoad, null);
    }

    public List<T> getSelectedItemsIn(String columnName, List<String> columnIns, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams) {
        return getSelectedItemsIn(columnName, columnIns, db, useId, idOnLoad, queryParams, -1);
    }

    public List<T> getSelectedItemsIn(String columnName, List<String> columnIns, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams, int limit) {
        Cursor c = null;

        if (db == null || !db.isOpen() || columnName == null || columnIns == null) {
            return null;
        }

        List<T> items;

        try {
            c = getSelectedItemsCursorIn(columnName, columnIns, db, false, idOnLoad, queryParams, limit);
            items = loadItemsFromCursor(c, db, idOnLoad, queryParams);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return items;
    }

    public int getSelectedItemsCount(String columnName, String columnValue, SQLiteDatabase db) {
        return getSelectedItemsCount(columnName, columnValue, db, false);
    }

    public int getSelectedItemsCount(String columnName, String columnValue, SQLiteDatabase db, boolean idOnLoad) {
        return getSelectedItemsCount(columnName, columnValue, db, idOnLoad, null);
    }

    public int getSelectedItemsCount(String columnName, String columnValue, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        if (db == null || !db.isOpen() || columnName == null) {
            return -1;
        }

        // Any null value is matched by IS NULL and removed from the bound arguments, so the number
        // of "?" placeholders still matches.
        String[] whereArgs = JSAArrayUtil.toArray(JSAArrayUtil.filter(new String[] {columnValue}, new JSAFilterUtil.NonNullFilterFunction()), String.class);
        String whereClause = buildWhereClauseForEqualColumns(new String[] {columnName}, new String[] {columnValue});

        return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + getTableName() + " WHERE " + whereClause, whereArgs);
    }

    public Cursor getSelectedItemsCursor(String columnName, String columnValue, SQLiteDatabase db, boolean idOnLoad) {
        return getSelectedItemsCursor(columnName, columnValue, db, idOnLoad, null);
    }

    public Cursor getSelectedItemsCursor(String columnName, String columnValue, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        return getSelectedItemsCursor(columnName, columnValue, db, true, idOnLoad, queryParams);
    }

    public Cursor getSelectedItemsCursor(String columnName, String columnValue, SQLiteDatabase db, boolean useId, boolean idOnLoad) {
        return getSelectedItemsCursor(columnName, columnValue, db, useId, idOnLoad, null);
    }

    /**
     * get a Cursor for an item that matches a column value
     *
     * @param columnName the name of the column
     * @param columnValue the value that the column should have
     * @param db         the database to use
     * @param queryParams the params to use for the query, should conform to the specified implementation
     * @return a Cursor that can be looped over using the moveToFirst(), moveToNext(), and isAfterLast() methods to iterate through all the matching items. Close it when done!
     */
    public Cursor getSelectedItemsCursor(String columnName, String columnValue, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams) {
        return getSelectedItemsCursor(new String[]{columnName}, new String[]{columnValue}, db, useId, idOnLoad, queryParams);
    }

    public Cursor getSelectedItemsCursor(String[] columns, String[] values, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams) {
        return getSelectedItemsCursor(columns, values, db, useId, idOnLoad, queryParams, -1);
    }

    public Cursor getSelectedItemsCursor(String[] columns, String[] values, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams, int limit) {
        if (db == null || !db.isOpen() || columns == null || columns.length == 0 || values == null || values.length != columns.length) {
            return null;
        }

        // -1 means no LIMIT clause. 0 passes this check and produces "LIMIT 0", which returns no
        // rows.
        if (limit < -1) {
            throw new IllegalArgumentException("limit must either be a positive integer or -1");
        }

        String returnedColumns = useId ? "*, _ROWID_ as _id" : "*";
        // Null values are filtered out here for the same reason as the IS NULL pieces in the where
        // clause. The remaining arguments stay in column order.
        String[] whereArgs = JSAArrayUtil.toArray(JSAArrayUtil.filter(values, new JSAFilterUtil.NonNullFilterFunction()), String.class);
        String whereClause = buildWhereClauseForEqualColumns(columns, values);
        return db.rawQuery("SELECT " + returnedColumns + " FROM " + getTableName() + " WHERE " + whereClause + " " + (limit != -1 ? "LIMIT " + limit : ""), whereArgs);
    }

    public Cursor getSelectedItemsCursor(String columnName, String[] columnValues, SQLiteDatabase db, boolean idOnLoad) {
        return getSelectedItemsCursor(columnName, columnValues, db, true, idOnLoad, null);
    }

    public Cursor getSelectedItemsCursor(String columnName, String[] columnValues, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams) {
        return getSelectedItemsCursor(columnName, columnValues, db, useId, idOnLoad, queryParams, -1);
    }

    /**
     * get a Cursor for items that match a where clause
     *
     * @param columnName   the where clause, placed as is after WHERE
     * @param columnValues the arguments that replace the "?" placeholders of the where clause
     * @param db           the database to use
     * @param queryParams the params to use for the query, should conform to the specified implementation
     * @return a Cursor that can be looped over using the moveToFirst(), moveToNext(), and isAfterLast() methods to iterate through all the matching items. Close it when done!
     */
    public Cursor getSelectedItemsCursor(String columnName, String[] columnValues, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams, int limit) {
        if (db == null || !db.isOpen() || columnName == null) {
            return null;
        }

        if (limit < -1) {
            throw new IllegalArgumentException("limit must either be a positive integer or -1");
        }

        String returnedColumns = useId ? "*, _ROWID_ as _id" : "*";
        // columnName is placed after WHERE exactly as given, so it may hold any expression whose
        // "?" count matches columnValues.
        return db.rawQuery("SELECT " + returnedColumns + " FROM " + getTableName() + " WHERE " + columnName + " " + (limit != -1 ? "LIMIT " + limit : ""), columnValues);
    }

    public Cursor getSelectedItemsCursorIn(String columnName, List<String> columnIns, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams) {
        return getSelectedItemsCursorIn(columnName, columnIns, db, useId, idOnLoad, queryParams, -1);
    }

    /**
     * get a Cursor for items that match a list of possible values
     *
     * @param columnName   the name of the column
     * @param columnIns    a List containing the possible values that should be matched
     * @param db           the database to use
     * @param queryParams the params to use for the query, should conform to the specified implementation
     * @return a Cursor that can be looped over using the moveToFirst(), moveToNext(), and isAfterLast() methods to iterate through all the matching items. Close it when done!
     */
    public Cursor getSelectedItemsCursorIn(String columnName, List<String> columnIns, SQLiteDatabase db, boolean useId, boolean idOnLoad, Q queryParams, int limit) {
        if (db == null || !db.isOpen()) {
            return null;
        }

        if (limit < -1) {
            throw new IllegalArgumentException("limit must either be a positive integer or -1");
        }

        // One "?" is created per value. An empty list produces "IN ()", which SQLite accepts and
        // which matches no rows.
        ArrayList<String> placeholders = JSAArrayUtil.map(columnIns, new JSAArrayUtil.MapFunction<String, String>() {
            @Override
            public String map(String item) {
                return "?";
            }
        });

        String[] columnInsArray = JSAArrayUtil.toArray(columnIns, String.class);
        String joinedPlaceholders = JSAArrayUtil.join(placeholders, ",");
        String returnedColumns = useId ? "*, _ROWID_ as _id" : "*";
        return db.rawQuery("SELECT " + returnedColumns + " FROM " + getTableName() + " WHERE " + columnName + " IN (" + joinedPlaceholders + ") " + (limit != -1 ? "LIMIT " + limit : ""), columnInsArray);
    }

    /**
     * See the version that takes a cursor and returns a List<T>, rather than a List<Map<String, String>>, for loading proper object instances.
     *
     * @param cursor the cursor to read the rows from
     * @return a list of the values in a cursor, in the form of a hashmap
     */
    public static List<Map<String, String>> getCursorValues(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException();
        }

        List<Map<String, String>> result = new ArrayList<Map<String, String>>();

        String[] columns = cursor.getColumnNames();

        // Reading always starts from the first row, whatever the cursor's current position. Every
        // value is read with getString, so numbers come back as text and NULL comes back as null.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            Map<String, String> row = new HashMap<String, String>();
            for (String column : columns) {
                row.put(column, cursor.getString(cursor.getColumnIndex(column)));
            }
            result.add(row);

            cursor.moveToNext();
        }

        return result;
    }

    /**
     * @param db      the database to use
     * @param idOnLoad whether to have the Cursor .loadItemFromCursor() set the id field of the loaded item
     * @return items loaded from the cursor using the loadItemsFromCursor method
     */
    public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean idOnLoad) {
        return loadItemsFromCursor(cursor, db, idOnLoad, null);
    }

    public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean idOnLoad, Q queryParams) {
        return loadItemsFromCursor(cursor, db, idOnLoad, false, queryParams);
    }

    public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean idOnLoad, boolean closeCursor) {
        return loadItemsFromCursor(cursor, db, idOnLoad, closeCursor, null);
    }

    /**
     * @param cursor      the cursor to load items from
     * @param db          the database to use
     * @param idOnLoad    whether to have the Cursor .loadItemFromCursor() set the id field of the loaded item
     * @param closeCursor whether to close the cursor after loading the items
     * @return the loaded items, empty if the cursor is <code>null</code> or has no rows
     */
    public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase db, boolean idOnLoad, boolean closeCursor, Q queryParams) {
        try {

            // A null cursor returns an empty list rather than null. The finally block still runs,
            // and because it checks for null, close is never called on a null cursor.
            if (cursor == null || cursor.getCount() == 0) {
                return new ArrayList<T>();
            }

            if (mLogTimings) {
                JSALogUtil.resetTime(JSADbBase.class);
            }

            if (mLogTimings) {
                int count = cursor.getCount();
                JSALogUtil.logTime(JSADbBase.class, "load " + count + " item(s) from cursor");
            }

            List<T> items = new ArrayList<T>();

            // The cursor is rewound to its first row, so rows are loaded from the start even if
            // the caller had already moved it.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                items.add(loadItemFromCursor(cursor, db, idOnLoad, queryParams));
                cursor.moveToNext();
            }

            if (mLogTimings) {
                JSALogUtil.logTime(JSADbBase.class, "complete");
            }

            return items;

        } finally {
            // The cursor is closed only on request. When closeCursor is true it is closed even if
            // loadItemFromCursor throws.
            if (closeCursor && cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Implement to return an item represented by the Cursor at the current position
     *
     * @param cursor  a Cursor to load an object from
     * @param db      the SQLiteDatabase being used
     * @param idOnLoad whether to have the Cursor .loadItemFromCursor() set the id field of the loaded item
     * @return the object represented by the Cursor at the current position
     */
    public abstract T loadItemFromCursor(Cursor cursor, SQLiteDatabase db, boolean idOnLoad, Q queryParams);

    /**
     * get an item from items returned from a cursor
     *
     * @param cursor  the cursor to load items from
     * @param db      the database to use
     * @param index   the index to return the item of
     * @param idOnLoad whether to have the Cursor .loadItemFromCursor() set the id field of the loaded item
     * @return the item, or <code>null</code> if the index was out of bounds
     */
    public T loadItemFromCursor(Cursor cursor, SQLiteDatabase db, int index, boolean idOnLoad) {
        return loadItemFromCursor(cursor, db, index, idOnLoad, null);
    }

    public T loadItemFromCursor(Cursor cursor, SQLiteDatabase db, int index, boolean idOnLoad, Q queryParams) {
        // The range is checked before moving the cursor. For a valid index this leaves the cursor
        // positioned on that row.
        if (cursor == null || index < 0 || index >= cursor.getCount()) {
            return null;
        }

        if (!cursor.moveToPosition(index)) {
            return null;
        }

        return loadItemFromCursor(cursor, db, idOnLoad, queryParams);
    }

    public int deleteRow(String id, SQLiteDatabase db) {
        if (id == null || db == null || !db.isOpen()) {
            return 0;
        }

        // This matches the single unique column. The return value is the number of rows deleted,
        // which may be more than 1 if the column is not actually unique.
        return deleteSelectedRows(getUniqueColumnName(), id, db);
    }

    public int deleteRows(String[] ids, SQLiteDatabase db) {
        return deleteRows(JSAArrayUtil.toArrayList(ids), db);
    }

    public int deleteRows(List<String> ids, SQLiteDatabase db) {
        if (ids == null || ids.size() == 0 || db == null || !db.isOpen()) {
            return 0;
        }

        ArrayList<String> placeholders = JSAArrayUtil.map(ids, new JSAArrayUtil.MapFunction<String, String>() {
            @Override
            public String map(String item) {
                return "?";
            }
        });

        String[] idsArray = JSAArrayUtil.toArray(ids, String.class);
        String joinedPlaceholders = JSAArrayUtil.join(placeholders, ",");
        return db.delete(getTableName(), getUniqueColumnName() + " IN (" + joinedPlaceholders + ")", idsArray);
    }

    /**
     * deletes rows that match a particular field
     *
     * @param columnName
     *            name of the column
     * @param columnValue
     *            the value that a deleted row field of that column should
     *            have
     * @param db
     *            database to delete from
     * @return number of deleted rows or 0 if the <code>db</code> is closed
     */
    public int deleteSelectedRows(String columnName, String columnValue, SQLiteDatabase db) {
        // A missing column name is a programming error and throws, while a closed database only
        // returns 0.
        if (columnName == null) {
            throw new IllegalArgumentException();
        }

        if (db == null || !db.isOpen()) {
            return 0;
        }

        String[] whereArgs = JSAArrayUtil.toArray(JSAArrayUtil.filter(new String[] {columnValue}, new JSAFilterUtil.NonNullFilterFunction()), String.class);

        // Only the non-null value is bound, because a null value becomes IS NULL in the where
        // clause.
        return db.delete(getTableName(), buildWhereClauseForEqualColumns(new String[] {columnName}, new String[] {columnValue}), whereArgs);
    }

    /**
     * deletes rows that match a particular field
     *
     * @param columnName
     *            name of the column
     * @param columnValues
     *            the values that a deleted row field of that column should
     *            have
     * @param db
     *            database to delete from
     * @return number of deleted rows or 0 if the <code>db</code> is closed
     */
    public int deleteSelectedRowsIn(String columnName, List<String> columnValues, SQLiteDatabase db) {
        if (columnName == null || columnValues == null) {
            throw new IllegalArgumentException();
        }

        // An empty list returns before the SQL is built, so "IN ()" is never sent.
        if (columnValues.size() == 0) {
            return 0;
        }

        if (db == null || !db.isOpen()) {
            return 0;
        }

        ArrayList<String> placeholders = JSAArrayUtil.map(columnValues, new JSAArrayUtil.MapFunction<String, String>() {
            @Override
            public String map(String item) {
                return "?";
            }
        });

        String[] columnValuesArray = JSAArrayUtil.toArray(columnValues, String.class);
        String joinedPlaceholders = JSAArrayUtil.join(placeholders, ",");
        return db.delete(getTableName(), columnName + " IN (" + joinedPlaceholders + ")", columnValuesArray);
    }

    /**
     * deletes all rows and leaves an empty table. This function also returns the number of rows deleted.
     * To remove the table use <code>dropTable</code>
     *
     * @param db
     *            database to use
     * @return deleted row count, or 0 if the <code>db</code> is closed
     */
    public int deleteAllRows(SQLiteDatabase db) {
        if (db == null || !db.isOpen()) {
            return 0;
        }
        // A where clause of "1" matches every row and makes SQLite report the number of rows
        // deleted.
        return db.delete(getTableName(), "1", new String[0]);
    }

    /**
     * delete the row that represents the item, from the database
     *
     * @param item the item to delete the row for
     * @param db   the database to use
     * @return the number of deleted rows
     */
    public int deleteItem(T item, SQLiteDatabase db) {
        if (item == null || db == null || !db.isOpen()) {
            return 0;
        }

        String[] uniqueIds = getUniqueIds(item);
        String[] whereArgs = JSAArrayUtil.toArray(JSAArrayUtil.filter(uniqueIds, new JSAFilterUtil.NonNullFilterFunction()), String.class);
        // The row is matched on every unique column. A null id matches rows where that column is
        // NULL.
        return db.delete(getTableName(), buildWhereClauseForEqualColumns(getUniqueColumnNames(), uniqueIds), whereArgs);
    }

    /**
     * checks if an item exists
     * @param item the item to check existence for
     * @param db the database to use
     * @return true if the item exists in the db
     */
    public boolean exists(T item, SQLiteDatabase db) {
        if (db == null || !db.isOpen() || item == null) {
            return false;
        }

        Cursor c = null;

        try {

            String[] uniqueIds = getUniqueIds(item);
            String[] whereArgs = JSAArrayUtil.toArray(JSAArrayUtil.filter(uniqueIds, new JSAFilterUtil.NonNullFilterFunction()), String.class);
            c = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE " + buildWhereClauseForEqualColumns(getUniqueColumnNames(), uniqueIds), whereArgs);

            // The full row is fetched only so its count can be checked. Any number of matches
            // above 0 counts as existing.
            return c.getCount() != 0;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

    }

    /**
     * checks if a row exists
     *
     * @param id the id of the row
     * @param db the database to use
     * @return true if the row exists in the db
     */
    public boolean exists(String id, SQLiteDatabase db) {
        if (db == null || !db.isOpen() || id == null) {
            return false;
        }

        Cursor c = null;

        try {

            // This checks the single unique column only.
            c = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE " + getUniqueColumnName() + " =? ", new String[]{id});

            return c.getCount() != 0;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

    }

    // protected methods, for use by sub classes

    protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase db, String[] columns) {
        return getContentValuesForUpdate(item, db, columns, null);
    }

    /**
     * get content values that can be used for update. The default implementation uses all columns from <code>getContentValuesForUpdate(item, db, updateParams)</code> that match the specified <code>columns</code>, but the subclass can override.
     *
     * @param item  the item to use for generating the content values
     * @param db    the database to use
     * @param columns the columns to update
     * @param updateParams the update params
     * @return the content values
     */
    protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase db, String[] columns, U updateParams) {

        ContentValues values = getContentValuesForUpdate(item, db, updateParams);

        // The keys are copied into a separate list before any removal, because removing entries
        // from ContentValues while iterating its valueSet would break that iteration.
        ArrayList<String> contentValuesColumns = JSAArrayUtil.map(values.valueSet(), new JSAArrayUtil.MapFunction<Map.Entry<String, Object>, String>() {
            @Override
            public String map(Map.Entry<String, Object> item) {
                return item.getKey();
            }
        });

        for (String column : contentValuesColumns) {
            // Matching is by exact column name. Columns that are requested but not present in the
            // values are ignored, so nothing is added.
            if (!JSAArrayUtil.contains(columns, column)) {
                values.remove(column);
            }
        }

        return values;
    }

    // abstract methods that subclass must implement

    /**
     * get a set of values to use for an insert, for the given item
     * @param item the item to obtain the values for
     * @param db the database to use
     * @param updateParams the update params
     * @return a ContentValues object containing the values to insert.
     */
    protected abstract ContentValues getContentValuesForInsert(T item, SQLiteDatabase db, U updateParams);

    /**
     * get a set of values to use for an update, for the given item
     * @param item the item to obtain the values for
     * @param db the database to use
     * @param updateParams the update params
     * @return a ContentValues object containing the values to update.
     */
    protected abstract ContentValues getContentValuesForUpdate(T item, SQLiteDatabase db, U updateParams);

    /**
     * deletes all rows from every table of the specified database. The tables themselves are kept.
     *
     * @param db the database to empty the tables of
     */
    public static void emptyTables(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null);

        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // delete all rows of the table
                db.delete(c.getString(c.getColumnIndex("name")), null, null);

                c.moveToNext();
            }
        } finally {
            c.close();
        }
    }

    /**
     * Handles a query to retrieve the columns from the database, and then checks if the columns contain a column. The calling method must handle closing the db.
     *
     * @param db         the database to use
     * @param columnName the name of the column to look for
     * @return true if the column exists, false otherwise
     */
    public boolean isExistingColumn(SQLiteDatabase db, String columnName) {
        if (db == null || !db.isOpen()) {
            throw new IllegalArgumentException();
        }

        // The query is run only for its column metadata. The rows it returns are never read, and
        // the cursor is always closed.
        Cursor c = getAllItemsCursor(db, false, false);

        try {

            // getColumnIndex returns -1 when the name is not among the cursor's columns.
            return c.getColumnIndex(columnName) != -1;

        } finally {
            c.close();
        }
    }

    /**
     * checks if a column exists in a table
     * @param db         the db to use
     * @param tableName  the table to look in
     * @param columnName the column name to check
     * @return true if the column exists in the table
     */
    public static boolean isExistingColumn(SQLiteDatabase db, String tableName, String columnName) {
        if (db == null || !db.isOpen()) {
            throw new IllegalArgumentException();
        }

        // The table name is concatenated into the SQL unquoted.
        Cursor c = db.rawQuery("SELECT * FROM " + tableName, null);

        try {

            return c.getColumnIndex(columnName) != -1;

        } finally {
            c.close();
        }
    }

    /**
     * get all of the columns in the database, as returned by querying the
     * table
     *
     * @param db the db to use
     * @return the column names, of the table
     */
    public List<String> getColumnNames(SQLiteDatabase db) {
        if (db == null || !db.isOpen()) {
            throw new IllegalArgumentException();
        }

        Cursor c = getAllItemsCursor(db, false, false);
        try {
            return JSAArrayUtil.toArrayList(c.getColumnNames());
        } finally {
            c.close();
        }
    }

    /**
     * Handles a query to retrieve the tables from the database, and then checks if the tables contains the tableName. The calling method must handle closing the db.
     *
     * @param db         the database to use
     * @param tableName the table name to check the existence for
     * @return true if the table exists, false otherwise
     */
    public static boolean isExistingTable(SQLiteDatabase db, String tableName) {
        if (db == null || !db.isOpen() || tableName == null) {
            throw new IllegalArgumentException();
        }

        // The table name is bound as an argument, so any string can be checked.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName});

        try {

            return c.getCount() != 0;

        } finally {
            c.close();
        }
    }

    /**
     * get all the tables from the database
     * @param db the database to use
     * @return the table names, of the tables that exist in <code>db</code>
     */
    public static List<String> getExistingTableNames(SQLiteDatabase db) {
        if (db == null || !db.isOpen()) {
            throw new IllegalArgumentException();
        }

        List<String> tables = new ArrayList<String>();

        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", new String[0]);

        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                tables.add(c.getString(c.getColumnIndex("name")));
                c.moveToNext();
            }
        } finally {
            c.close();
        }

        return tables;
    }

    /**
     * This will build a string of the form (x = ? AND y IS NULL AND etc), using IS NULL for columns whose value is null
     *
     * @param columns      the columns
     * @param columnValues the corresponding column values
     * @return a string to be placed in a where clause of a select statement
     */
    private String buildWhereClauseForEqualColumns(String[] columns, String[] columnValues) {
        if (columns == null || columnValues == null || columns.length != columnValues.length) {
            throw new IllegalArgumentException();
        }

        ArrayList<String> pieces = new ArrayList<String>();
        for (int i = 0; i < columns.length; i++) {

            // A null value becomes "IS NULL" with no placeholder. Callers must drop that value
            // from their argument array so the "?" count still matches.
            if (columnValues[i] != null) {
                pieces.add(columns[i] + " = ? ");
            } else {
                pieces.add(columns[i] + " IS NULL ");
            }
        }

        // For example, {a, b} with {"1", null} gives "a = ?  AND b IS NULL ".
        return JSAArrayUtil.join(pieces, " AND ");
    }

    /**
     * get the SQL statement for a CREATE table statement. For example, if the columns specified are {{"a", "b"}, {"c", "d"}} with tableName "example", the resulting SQL statement will be "CREATE TABLE example ( a b , c d);"
     *
     * @param columns a List of tuples, where the first element of the tuple is the column name, and the second element is the column type
     * @return the SQL statement
     */
    protected String buildCreateTableSQL(List<JSATuple<String, String>> columns) {
        return buildCreateTableSQL(columns, false);
    }

    /**
     * get the SQL statement for a CREATE table statement. For example, if the columns specified are {{"a", "b"}, {"c", "d"}} with tableName "example", the resulting SQL statement will be "CREATE TABLE example ( a b , c d);"
     *
     * @param columns a List of tuples, where the first element of the tuple is the column name, and the second element is the column type
     * @param ifNotExists add "IF NOT EXISTS" if true, otherwise not
     * @return the SQL statement
     */
    protected String buildCreateTableSQL(List<JSATuple<String, String>> columns, boolean ifNotExists) {
        if (columns == null) {
            throw new IllegalArgumentException();
        }

        StringBuilder builder = new StringBuilder();

        builder.append("CREATE TABLE ");
        builder.append(ifNotExists ? "IF NOT EXISTS " : "");
        builder.append(getTableName() + " ( ");
        for (int i = 0; i < columns.size(); i++) {
            JSATuple<String, String> column = columns.get(i);
            // The second element holds the type and any constraints, such as "INTEGER PRIMARY KEY
            // AUTOINCREMENT".
            builder.append(column.getA() + " " + column.getB()); // like "a b"

            // append the comma if the column is not last
            if (i != (columns.size() - 1)) {
                builder.append(" , ");
            }
        }
        builder.append(");");

        return builder.toString();
    }

    /**
     * get the SQL statement for a CREATE table statement, with a PRIMARY KEY constraint at the end
     *
     * @param columns a List of tuples, where the first element of the tuple is the column name, and the second element is the column type
     * @param primaryKeyColumns the columns to use for the PRIMARY KEY constraint, at the end of the statement
     * @return the SQL statement
     */
    protected String buildCreateTableSQL(List<JSATuple<String, String>> columns, String[] primaryKeyColumns) {
        return buildCreateTableSQL(columns, JSAArrayUtil.toArrayList(primaryKeyColumns), false);
    }

    /**
     * get the SQL statement for a CREATE table statement, with a PRIMARY KEY constraint at the end
     *
     * @param columns a List of tuples, where the first element of the tuple is the column name, and the second element is the column type
     * @param primaryKeyColumns the columns to use for the PRIMARY KEY constraint, at the end of the statement
     * @return the SQL statement
     */
    protected String buildCreateTableSQL(List<JSATuple<String, String>> columns, List<String> primaryKeyColumns) {
        return buildCreateTableSQL(columns, primaryKeyColumns, false);
    }

    /**
     * get the SQL statement for a CREATE table statement, with a PRIMARY KEY constraint at the end
     *
     * @param columns a List of tuples, where the first element of the tuple is the column name, and the second element is the column type
     * @param primaryKeyColumns the columns to use for the PRIMARY KEY constraint, at the end of the statement
     * @param ifNotExists add "IF NOT EXISTS" if true, otherwise not
     * @return the SQL statement
     */
    protected String buildCreateTableSQL(List<JSATuple<String, String>> columns, List<String> primaryKeyColumns, boolean ifNotExists) {
        if (columns == null) {
            throw new IllegalArgumentException();
        }

        StringBuilder builder = new StringBuilder();

        builder.append("CREATE TABLE ");
        builder.append(ifNotExists ? "IF NOT EXISTS " : "");
        builder.append(getTableName() + " ( ");
        for (int i = 0; i < columns.size(); i++) {
            JSATuple<String, String> column = columns.get(i);
            builder.append(column.getA() + " " + column.getB()); // like "a b"

            // append the comma if the column is not last
            if (i != (columns.size() - 1)) {
                builder.append(" , ");
            }
        }

        // adds at the end
        builder.append(", PRIMARY KEY (" + JSAArrayUtil.join(primaryKeyColumns, ", ") + "));");

        return builder.toString();
    }

    /**
     * drops the specified table from the database
     *
     * @param db        the database to use
     * @param tableName the table to drop
     */
    public static void dropTable(SQLiteDatabase db, String tableName) {
        dropTable(db, tableName, false);
    }

    /**
     * drops the specified table from the database
     *
     * @param db        the database to use
     * @param tableName the table to drop
     * @param ifExists if true, will drop the table if exists using "IF EXISTS" in the query, otherwise it will attempt to drop the table without "IF EXISTS"
     */
    public static void dropTable(SQLiteDatabase db, String tableName, boolean ifExists) {
        // The table name is wrapped in single quotes, which SQLite accepts as an identifier in
        // this position.
        db.execSQL("DROP TABLE" + (ifExists ? " IF EXISTS" : "") + " '" + tableName + "'");
    }

    // for debugging

    /**
     * @see JSADbBase#printTable(SQLiteDatabase)
     */
    public void printDatabase(SQLiteDatabase db) {
        printTable(db, 20, 2);
    }

    /**
     * @see JSADbBase#printTable(SQLiteDatabase, int, int)
     */
    @Deprecated
    public void printDatabase(SQLiteDatabase db, int width, int separation) {
        printTable(db, System.out, width, separation);
    }

    /**
     * @see JSADbBase#printTable(SQLiteDatabase, PrintStream, int, int)
     */
    @Deprecated
    public void printDatabase(SQLiteDatabase db, PrintStream stream, int width, int separation) {
        printTable(db, stream, width, separation);
    }

    /**
     * @see JSADbBase#printTable(String, Cursor, PrintStream, int, int)
     */
    public void printTable(SQLiteDatabase db) {
        printTable(db, 20, 2);
    }

    /**
     * @see JSADbBase#printTable(String, Cursor, PrintStream, int, int)
     */
    public void printTable(SQLiteDatabase db, int width, int separation) {
        printTable(db, System.out, width, separation);
    }

    /**
     * @see JSADbBase#printTable(String, Cursor, PrintStream, int, int)
     */
    public void printTable(SQLiteDatabase db, PrintStream stream, int width, int separation) {
        // A width of at least 6 leaves room for "..." plus at least 3 characters when a value is
        // truncated.
        if (db == null || stream == null || width < 6 || separation < 0) {
            throw new IllegalArgumentException();
        }

        Cursor c = getAllItemsCursor(db, false);
        try {
            printTable(getTableName(), c, stream, width, separation);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * @see JSADbBase#printTable(SQLiteDatabase, String, int, int)
     */
    public static void printTable(SQLiteDatabase db, String tableName) {
        printTable(db, tableName, 20, 2);
    }

    /**
     * this method just loads the database and calls printTable on the cursor
     *
     * @param db        database to use
     * @param tableName table name to select from
     * @param width     maximum character width of each column, must be at least 6
     * @param separation number of spaces to separate columns
     */
    public static void printTable(SQLiteDatabase db, String tableName, int width, int separation) {
        Cursor c = db.rawQuery("SELECT * FROM " + tableName, null);
        try {
            printTable(tableName, c, width, separation);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * @see JSADbBase#printTable(String, Cursor, int, int)
     */
    public static void printTable(String tableName, Cursor c) {
        printTable(tableName, c, 20, 2);
    }

    /**
     * Prints the contents of tableName to System.out
     *
     * @param tableName to print the contents of
     * @param c the cursor to use, the cursor is <b>not</b> closed
     * @param width     maximum character width of each column, must be at least 6
     * @param separation number of spaces to separate columns
     */
    public static void printTable(String tableName, Cursor c, int width, int separation) {
        printTable(tableName, c, System.out, width, separation);
    }

    /**
     * Prints the contents of tableName to the given stream
     *
     * @param tableName to print the contents of
     * @param c the cursor to use, the cursor is <b>not</b> closed
     * @param ps the stream to use
     * @param width     maximum character width of each column, must be at least 6
     * @param separation number of spaces to separate columns
     */
    public static void printTable(String tableName, Cursor c, PrintStream ps, int width, int separation) {
        if (tableName == null || c == null || ps == null || width < 6 || separation < 0) {
            throw new IllegalArgumentException();
        }

        // For example, width 20 and separation 2 give the format "%-20s  ", which left-pads each
        // cell to 20 characters and then adds 2 spaces.
        String format = "%-" + width + "s" + JSAStringUtil.repeat(" ", separation);

        ps.println(tableName + "(" + c.getColumnCount() + (c.getColumnCount() != 1 ? " columns" : " column") + ", " + c.getCount() + (c.getCount() != 1 ? " rows" : " row") + ")");

        String[] columns = c.getColumnNames();
        for (String column : columns) {
            // truncates if longer than width
            ps.printf(format, column.length() > width ? "..." + column.substring(column.length() - width + 3, column.length()) : column);
        }

        ps.println();
        // The rule spans every column without a trailing gap. For example, 3 columns at width 20
        // with separation 2 give 3 * 22 - 2 = 64 dashes.
        ps.println(JSAStringUtil.repeat("-", Math.max(0, (columns.length * (width + separation)) - separation)));

        // The cursor is rewound and left after the last row. It is not closed here.
        c.moveToFirst();
        while (!c.isAfterLast()) {

            for (int i = 0; i < c.getColumnCount(); i++) {
                String text;

                try {
                   // getString throws SQLiteException for BLOB values, so those fall back to
                   // reading raw bytes converted with the platform charset.
                   text = c.getString(i);
                } catch (SQLiteException e) {
                    text = new String(c.getBlob(i));
                }

                if (text == null) {
                    text = "[null]";
                }

                if (text.length() > width) {
                    // take 3 chars out to make space for "..."
                    text = text.substring(0, width - 3) + "...";
                }

                ps.printf(format, text);
            }

            ps.println();

            c.moveToNext();
        }
    }


    /**
     * @see JSADbBase#buildCreateIndexSQL(boolean, boolean, String...)
     */
    protected String buildCreateIndexSQL(String... columns) {
        return buildCreateIndexSQL(false, false, columns);
    }

    protected String buildCreateIndexSQL(boolean unique, boolean ifNotExists, String... columns) {
        if (columns == null || columns.length == 0) {
            throw new IllegalArgumentException();
        }

        return buildCreateIndexSQL(getTableName(), unique, ifNotExists, columns);
    }

    /**
     *
     * @param tableName the table name to use
     * @param columns the columns to create the index for
     * @return the full SQL statement to create the index
     */
    public static String buildCreateIndexSQL(String tableName, boolean unique, boolean ifNotExists, String... columns) {
        if (tableName == null || columns == null || columns.length == 0) {
            throw new IllegalArgumentException();
        }

        return buildCreateIndexSQL(tableName, getCreateIndexName(columns), unique, ifNotExists, columns);
    }

    /**
     *
     * @param tableName the table name to use
     * @param indexName the name of the index
     * @param columns the columns to create the index for
     * @return the full SQL statement to create the index
     */
    public static String buildCreateIndexSQL(String tableName, String indexName, boolean unique, boolean ifNotExists, String... columns) {
        if (tableName == null || indexName == null || columns == null || columns.length == 0) {
            throw new IllegalArgumentException();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE ");
        sb.append(unique ? "UNIQUE " : "");
        sb.append("INDEX ");
        sb.append(ifNotExists ? "IF NOT EXISTS " : "");
        sb.append(indexName);
        // The columns are joined with ", ". For example, table t with {a, b} gives "CREATE INDEX
        // a_b_idx ON t (a, b);".
        sb.append(" ON " + tableName + " (" + JSAArrayUtil.join(columns, ", ") + ");");

        return sb.toString();
    }

    /**
     * get a default name for a create index statement on the specified columns
     *
     * @param columns the columns
     * @return the columns joined by "_", followed by "_idx"
     */
    public static String getCreateIndexName(String... columns) {
        // For example, {"a", "b"} gives "a_b_idx". buildDropIndexSQL builds its name the same way,
        // so an index created under this default name can be dropped by passing the same columns.
        return JSAArrayUtil.join(columns, "_") + "_idx";
    }

    /**
     * see JSADbBase#buildDropIndexSQL(boolean, String...)
     */
    public static String buildDropIndexSQL(String... columns) {
        return buildDropIndexSQL(false, columns);
    }

    public static String buildDropIndexSQL(boolean ifExists, String... columns) {
        if (columns == null || columns.length == 0) {
            throw new IllegalArgumentException();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("DROP INDEX ");
        sb.append(ifExists ? "IF EXISTS " : " ");
        // The name is built by the same rule as getCreateIndexName, so it only matches indexes
        // that were created under the default name.
        sb.append(JSAArrayUtil.join(columns, "_"));
        sb.append("_idx");

        return sb.toString();
    }

    /**
     * abstract class that uses defaults for the params of the unspecified abstract methods
     *
     * @param <T> see outer JSADbBase definition
     */
    public static abstract class SimpleDbBase<T> extends JSADbBase<T, QueryParams, UpdateParams> {

        /**
         * This fixes Q and U to the empty base parameter types, so subclasses only need to
         * implement the abstract methods for T. Timing logs are off.
         */
        public SimpleDbBase() {
            this(false);
        }

        public SimpleDbBase(boolean logTimings) {
            super(logTimings);
        }

    }

    // =========================================================================================================
    // classes
    // =========================================================================================================

    /**
     * query params
     */
    public static class QueryParams {
    }

    /**
     * update params
     */
    public static class UpdateParams {
    }
}
