/*
 * Stores items of one annotated class in one SQLite table, reading and writing their fields
 * through reflection. The constructor scans the item class once and sorts its fields into column
 * fields (remembering a primary key), one-to-many lookups, many-to-many lookups and derived
 * values; every later method works from those lists. A write turns each column field into a
 * string, first inserting or updating any referenced item in its own table. A read builds an item
 * from the current cursor row, then fills its relation fields by querying the other tables that
 * the helper knows. A params object carries a shared cache and a recursion budget that drops by
 * one at each step into another table, which stops reference cycles; table creation and upgrades
 * build column definitions from the same annotations.
 */
package nz.co.meldavia.android.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSABooleanUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

/**
 * Adds class field reflection functionality to the database base class.
 * <p>
 * Detects field types via reflection to map fields to table columns, foreign keys and primary keys.
 */
public abstract class JSATypedDbBase<T> extends JSADbBase<T, JSATypedDbBase.TypedQueryParams, JSATypedDbBase.TypedUpdateParams> {

    /**
     * SQLite storage type names returned by getDatabaseColumnType. An INTEGER primary key also
     * sets mPrimaryKeyIsRowId.
     */
    public static final String COLUMN_TYPE_INTEGER = "INTEGER";
    public static final String COLUMN_TYPE_REAL = "REAL";
    public static final String COLUMN_TYPE_TEXT = "TEXT";
    /**
     * A default value equal to one of these three keywords is written into SQL unquoted, so SQLite
     * evaluates it. getAddColumnCommand rejects all three, because SQLite's ALTER TABLE ADD COLUMN
     * does not accept them as defaults.
     */
    public static final String DEFAULT_CURRENT_DATE = "CURRENT_DATE";
    public static final String DEFAULT_CURRENT_TIME = "CURRENT_TIME";
    public static final String DEFAULT_CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";
    /**
     * Digits from year down to milliseconds, followed by the zone offset that SimpleDateFormat's Z
     * pattern produces.
     */
    protected static final String DATE_ENCODING_FORMAT = "yyyyMMddHHmmssSSSZ";
    /**
     * Decoding tries the full format first and the one without milliseconds second; the first that
     * parses wins.
     */
    protected static final String[] DATE_DECODING_FORMATS = new String[] { DATE_ENCODING_FORMAT, "yyyyMMddHHmmssZ" };
    /**
     * Null when no column field is flagged as a key. In that case unique ids are null, the unique
     * column falls back to _ROWID_, and deletes throw. When several fields are flagged, the one
     * met last in the field scan is used.
     */
    protected final Field mPrimaryKeyField;
    /**
     * True when the key column type is INTEGER. insertItemReturningRowId then copies the row id
     * that SQLite assigns back into the key field.
     */
    protected final boolean mPrimaryKeyIsRowId;
    /**
     * Only fields whose DatabaseColumn version range includes mCurrentVersion; the key field is
     * among them.
     */
    protected final List<Field> mColumnFields;
    /**
     * DatabaseLookup fields, filled after a load with a list from another table.
     */
    protected final List<Field> mLookupFields;
    protected final List<Field> mLookupManyToManyFields, mDerivedValueFields;
    /**
     * Resolves which helper and table store a given class. This is how foreign key fields and
     * lookups reach other tables.
     */
    protected final JSATypedDbHelper mHelper;
    protected final Class<T> mCls;
    /**
     * Picks the column fields for this version and is used again when resolving column types of
     * referenced classes.
     */
    protected final int mCurrentVersion;
    private static final boolean DEBUG = false;

    /**
     * Constructor.
     * @param helper Database helper from which to open connections and for inserting and updating items in dependent tables.
     * @param cls Class of items represented by this table.
     * @param currentVersion Current table version. Used to select the columns valid for this version.
     */
    public JSATypedDbBase(JSATypedDbHelper helper, Class<T> cls, int currentVersion) {
        super();
        if(helper == null || cls == null)
            throw new IllegalArgumentException();
        // Scans the item class, not this table class, so the annotations on the stored items
        // define the schema.
        ColumnFieldsWrapper wrapper = getDatabaseColumnFields(cls, currentVersion);
        mCurrentVersion = currentVersion;
        mPrimaryKeyField = wrapper.getPrimaryKeyField();
        // mCurrentVersion and mPrimaryKeyField must be assigned before this call, because
        // getDatabaseColumnType reads both. For example, a key whose type is another stored class
        // resolves through that class's key at this version.
        mPrimaryKeyIsRowId = mPrimaryKeyField != null && JSATypedDbBase.this.getDatabaseColumnType(mPrimaryKeyField).equals(COLUMN_TYPE_INTEGER);
        mColumnFields = wrapper.getColumnFields();
        mLookupFields = wrapper.getLookupFields();
        mLookupManyToManyFields = wrapper.getLookupManyToManyFields();
        mDerivedValueFields = wrapper.getDerivedValueFields();
        mHelper = helper;
        mCls = cls;
    }

    @Override
    public String getTableName() {
        // The table is named after the concrete subclass, so renaming that subclass points every
        // query at a different table.
        return this.getClass().getSimpleName();
    }

    @Override
    protected String getUniqueColumnName() {
        // _ROWID_ is SQLite's built-in alias for a row's id, used when no key field exists.
        return mPrimaryKeyField == null ? "_ROWID_" : JSATypedDbBase.this.getDatabaseColumnName(mPrimaryKeyField);
    }

    @Override
    protected String getUniqueId(T item) {
        try {
            // The unique id is the key encoded exactly as it is stored; for example, an Integer
            // key of 42 gives "42". An encoding failure is logged and yields null.
            return mPrimaryKeyField == null ? null : encodeColumnField(mPrimaryKeyField, item);
        } catch (Exception ex) {
            JSALogUtil.e("error retrieving unique id for item on table " + JSATypedDbBase.this.getTableName() + ": " + item, ex, this.getClass(), JSATypedDbBase.class);
        }
        return null;
    }

    @Override
    protected ContentValues getContentValuesForInsert(T item, SQLiteDatabase database, TypedUpdateParams params) {
        // Insert and update build the same values, so an update writes every column field again.
        return getContentValuesForInsertOrUpdate(item, database, params);
    }

    @Override
    protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase database, TypedUpdateParams params) {
        return getContentValuesForInsertOrUpdate(item, database, params);
    }

    /**
     * Returns null after logging if any column fails to encode, so no partial row is produced.
     */
    protected <F> ContentValues getContentValuesForInsertOrUpdate(T item, SQLiteDatabase database, TypedUpdateParams params) {
        ContentValues values = new ContentValues();
        // A fresh params object gets its own empty update map and an effectively unlimited
        // recursion budget.
        if(params == null)
            params = new TypedUpdateParams();
        // Registering this item, by identity and, when it already has an id, by that id, before its
        // columns are encoded lets a foreign key that leads back to it, directly or through other
        // tables, find it in the update map and stop instead of recursing forever.
        params.mUpdateMap.mItems.add(item);
        String uniqueId = mPrimaryKeyField == null ? null : this.getUniqueId(item);
        if(uniqueId != null) { //detect recursive loop
            params.mUpdateMap.add(this, uniqueId);
        }
        try {
            // Each column field produces a column name and string value pair. A null pair leaves
            // the column out of the row, so the database default applies.
            for(Field field : mColumnFields) {
                JSATuple<String, String> columnValue = getContentValueForInsertOrUpdate(item, field, database, params);
                if(columnValue == null)
                    continue;
                // All values are put as strings; SQLite's type affinity converts them when the
                // column is INTEGER or REAL.
                values.put(columnValue.getA(), columnValue.getB());
            }
            return values;
        } catch (Exception ex) {
            JSALogUtil.e("error get content items for insert or update: " + this.getTableName(), ex, this.getClass(), JSATypedDbBase.class);
        }
        return null;
    }

    //returns null if the database default value should be used
    @Nullable
    protected <F> JSATuple<String, String> getContentValueForInsertOrUpdate(T item, Field field, SQLiteDatabase database, TypedUpdateParams params) throws Exception {
        // Column fields were made accessible during the scan, so no setAccessible call is needed
        // here.
        Object fieldValue = field.get(item);
        // If the field's declared type is stored by a table that the helper knows, this column
        // holds the unique id of the referenced item instead of an encoded value.
        JSATuple<JSATypedDbHelper, JSATypedDbBase<F>> tableBundle = mHelper.getHelperTableTuple((Class<F>) field.getType());
        JSATypedDbHelper fieldHelper = tableBundle == null ? null : tableBundle.getA();
        JSATypedDbBase<F> fieldDB =  tableBundle == null ? null : tableBundle.getB();
        if(fieldDB != null && fieldValue != null) { //this column field is a foreign key column, get column reference and insert or update reference item:
            String fieldUniqueId = fieldDB.getUniqueId((F) fieldValue);
            // The referenced item is written only if three things hold: the object is not already
            // in this operation's identity set, its id is not already recorded for its table, and
            // the recursion budget is not zero.
            if(!params.mUpdateMap.mItems.contains(fieldValue) && !params.mUpdateMap.contains(fieldDB, fieldUniqueId) && params.mMaxRecursiveSteps != 0) { //skip on recursive loop or max recursive limit
                // The referenced item goes to its own helper's writable database with the budget
                // reduced by one, so it is saved before this row refers to it.
                fieldDB.insertOrUpdateItem((F) fieldValue, fieldHelper.getWritableDatabase(), TypedUpdateParams.recurse(params));
                // The id is read again because insertItemReturningRowId can assign a new row id to
                // the referenced item's key during that write.
                fieldUniqueId = fieldDB.getUniqueId((F) fieldValue);
            }
            // When the write was skipped, the id known before is stored. It is null if the
            // referenced item has no key value yet.
            return new JSATuple<>(getDatabaseColumnName(field), fieldUniqueId);
        } else if(fieldValue != null) { //set column field value:
            return new JSATuple<>(getDatabaseColumnName(field), JSATypedDbBase.this.encodeColumnField(field, item));
        } else if(!field.getAnnotation(DatabaseColumn.class).defaultValue().equals("")) { //omit field from properties to insert to allow for default value to be set inside database
            return null;
        } else { //set null value on field:
            // A null field with no default is written as an explicit null, which on update clears
            // the stored value.
            return new JSATuple<>(getDatabaseColumnName(field), null);
        }
    }

    @SuppressLint("SimpleDateFormat")
    protected final String encodeColumnField(Field field, T item) throws Exception {
        String methodName = field.getAnnotation(DatabaseColumn.class).encodingMethodName();
        if(methodName != null && !methodName.equals(""))
            return encodeColumnFieldWithMethod(field, item);
        Object value = field.get(item);
        if(value == null) {
            return null;
        } else if(value instanceof Date) {
            // A new SimpleDateFormat is made on every call, since that class keeps mutable state
            // and must not be shared between threads.
            return new SimpleDateFormat(DATE_ENCODING_FORMAT).format((Date) value);
        } else if(value instanceof Calendar) {
            return new SimpleDateFormat(DATE_ENCODING_FORMAT).format(((Calendar) value).getTime());
        } else if(value instanceof Enum) {
            // Enums are stored by constant name, so renaming a constant makes Enum.valueOf throw
            // when older rows are decoded.
            return ((Enum) value).name();
        } else {
            // The hook returns null when it does not handle the field. The toString fallback then
            // applies; for example, a Boolean true becomes "true" in a TEXT column.
            String result = encodeColumnFieldCustom(field, item);
            return result != null ? result :  value.toString();
        }
    }

    /**
     * Looks up the named method on this table class and invokes it on this instance, so it may be
     * an instance method. A null field value returns null without calling it.
     */
    protected String encodeColumnFieldWithMethod(Field field, T item) throws Exception {
        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
        Object value = field.get(item);
        if(value == null)
            return null;
        Class<?> encodingType = column.encodingMethodArgumentType();
        // When encodingMethodArgumentType is left as Object, the value's runtime class is used as
        // the parameter type; for example, an ArrayList held in a List field searches for an
        // ArrayList parameter.
        if(encodingType.equals(Object.class))
            encodingType = value.getClass();
        Method encodeMethod = JSAObjectUtil.getDeclaredOrInheritedMethod(JSATypedDbBase.this.getClass(), column.encodingMethodName(), encodingType);
        encodeMethod.setAccessible(true);
        return (String) encodeMethod.invoke(this, value);
    }


    /**
     * Load list of items from database cursor.
     *
     * @param cursor Cursor referencing table items.
     * @param database DB read connection.
     * @param columnPrefix {@link Nullable}. Allows for column name prefixes to be used if fetching data from multiple tables into a single cursor rows. Not required, can be null.
     * @param loadRelations Boolean to load relations depth first.
     * @param closeCursor Boolean to close cursor upon cursor iteration completion.
     * @param params Cursor iteration limiting parameters. Max recursive step count etc.
     * @return List of items.
     */
    public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase database, @Nullable String columnPrefix, boolean loadRelations, boolean closeCursor, TypedQueryParams params) {
        // Reads every row from the first onward. A row that fails to load adds null to the list,
        // because loadItemFromCursor returns null after logging.
        try {
            // The finally block still runs on this early return, so a null-free empty cursor is
            // closed when closeCursor is set.
            if(cursor == null || cursor.getCount() == 0)
                return new ArrayList<>();
            List<T> items = new ArrayList<>();
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                T item = loadItemFromCursor(cursor, database, columnPrefix, loadRelations, params);
                items.add(item);
                cursor.moveToNext();
            }
            return items;
        } finally {
            if(closeCursor && cursor != null)
                cursor.close();
        }
    }

    /**
     * Load list of items from database cursor.
     *
     * @param cursor Cursor referencing table items.
     * @param database DB read connection.
     * @param loadRelations Boolean to load relations depth first.
     * @param params Cursor iteration limiting parameters. Max recursive step count etc.
     *
     * @return List of items.
     */
    @Override
    public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase database, boolean loadRelations, TypedQueryParams params) {
        // Null params are replaced before delegating, so the base class always receives a
        // TypedQueryParams.
        return super.loadItemsFromCursor(cursor, database, loadRelations, params == null ? new TypedQueryParams() : params);
    }
    @Override
    public T loadItemFromCursor(Cursor cursor, SQLiteDatabase database, boolean loadRelations, TypedQueryParams params) {
        // Without a prefix, column names are looked up exactly as annotated.
        return loadItemFromCursor(cursor, database, null, loadRelations, params);
    }

    /**
     * Load single item from cursor.
     * <p>
     * Note: Derived values are only loaded if params.maxRecursiveSteps is not 0.
     * @param cursor Open cursor with required data columns already made (or about to be made).
     * @param database Open database connection.
     * @param columnPrefix {@link Nullable}. Allows for column name prefixes to be used if fetching data from multiple tables into a single cursor rows. Not required, can be null.
     * @param loadRelations Load association items? If not, foreign key fields are left null.
     * @param params Max load depth.
     * @return Object of type T.
     */
    public T loadItemFromCursor(Cursor cursor, SQLiteDatabase database, @Nullable String columnPrefix, boolean loadRelations, TypedQueryParams params) {
        // Reads only the current row and never moves the cursor. Any reflection or decoding
        // failure is logged and gives null for the whole item.
        if(cursor == null || cursor.getColumnCount() == 0)
            return null;
        if(params == null)
            params = new TypedQueryParams();
        try {
            Object uniqueId = null;
            if(mPrimaryKeyField != null) {
                // The key is read first, with relations off, so it can be checked against the
                // cache before any other work.
                uniqueId = JSATypedDbBase.this.getItemColumnFieldValueFromCursor(mPrimaryKeyField, cursor, database, columnPrefix, false, params);
                // If this row's item was already built during the same operation, that same
                // instance is returned. This keeps object identity and ends reference cycles.
                T existingItem = params.mQueryMap.get(this, uniqueId == null ? null : uniqueId.toString());
                if(existingItem != null)
                    return existingItem;
            }
            // The item class needs a no-argument constructor of any visibility. Without one, the
            // exception is logged and null is returned.
            Constructor<T> constructor = mCls.getDeclaredConstructor();
            constructor.setAccessible(true);
            T item = constructor.newInstance();
            if(mPrimaryKeyField != null) { //set primary key field
                JSATypedDbBase.this.setItemColumnFieldValue(item, mPrimaryKeyField, uniqueId);
                // The item is cached before its other columns load, so a reference back to this
                // row met during loading resolves to this unfinished instance rather than loading
                // it again.
                params.mQueryMap.add(this, item); //add item to cache
            }
            // The key field is among the column fields, so it is set a second time from the same
            // column.
            for(Field field : mColumnFields) //load column fields:
                JSATypedDbBase.this.setItemColumnFieldFromCursor(item, field, cursor, database, columnPrefix, loadRelations, params);
            // Relations load after the columns because the lookups query by this item's unique id.
            // A budget of zero leaves the relation fields untouched.
            if(loadRelations && params.mMaxRecursiveSteps != 0)
                for(Field field : mLookupFields)
                    setItemLookupField(item, field, database, loadRelations, params);
            if(loadRelations && params.mMaxRecursiveSteps != 0)
                for(Field field : mLookupManyToManyFields)
                    setItemLookupManyToManyField(item, field, database, loadRelations, params);
            if(loadRelations && params.mMaxRecursiveSteps != 0)
                for(Field field : mDerivedValueFields)
                    setItemDerivedValueField(item, field, database, loadRelations, params);
            return item;
        } catch (Exception ex) {
            JSALogUtil.e("error loading item from cursor: " + this.getTableName(), ex, this.getClass(), JSATypedDbBase.class);
        }
        return null;
    }

    protected void setItemColumnFieldFromCursor(T item, Field field, Cursor cursor, SQLiteDatabase database, boolean loadRelations, TypedQueryParams params) throws Exception {
        setItemColumnFieldFromCursor(item, field, cursor, database, null, loadRelations, params);
    }

    private void setItemColumnFieldFromCursor(T item, Field field, Cursor cursor, SQLiteDatabase database, @Nullable String columnPrefix, boolean loadRelations, TypedQueryParams params) throws Exception {
        // The decoded value is assigned through setItemColumnFieldValue, so a value of the wrong
        // type is dropped rather than thrown.
        setItemColumnFieldValue(item, field, getItemColumnFieldValueFromCursor(field, cursor, database, columnPrefix, loadRelations, params));
    }

    protected void setItemColumnFieldValue(T item, Field field, Object value) throws Exception {
        try {
            // Field.set throws IllegalArgumentException for a wrong type or for null into a
            // primitive. For example, a missing column leaves an int field at 0.
            field.set(item, value);
        } catch(IllegalArgumentException ex) {
            //ignore values that cannot be assigned to the field
        }
    }

    protected <F> Object getItemColumnFieldValueFromCursor(Field field, Cursor cursor, SQLiteDatabase database, boolean loadRelations, TypedQueryParams params) throws Exception {
        return getItemColumnFieldValueFromCursor(field, cursor, database, null, loadRelations, params);
    }

    private <F> Object getItemColumnFieldValueFromCursor(Field field, Cursor cursor, SQLiteDatabase database, @Nullable String columnPrefix, boolean loadRelations, TypedQueryParams params) throws Exception {
        String columnName = JSATypedDbBase.this.getDatabaseColumnName(field);
        // With prefix "p_" and column "name", the cursor column "p_name" is read. A missing column
        // yields null.
        int columnIndex = cursor.getColumnIndex(columnPrefix != null ? columnPrefix + columnName : columnName);
        if (columnIndex == -1)
            return null;
        // Every column is read as a string and decoded afterwards; SQLite converts INTEGER and
        // REAL values to text for getString.
        String value = cursor.getString(columnIndex);
        if(value == null)
            return null;
        JSATuple<JSATypedDbHelper, JSATypedDbBase<F>> tableBundle = mHelper.getHelperTableTuple((Class<F>) field.getType());
        JSATypedDbHelper fieldHelper = tableBundle == null ? null : tableBundle.getA();
        JSATypedDbBase<F> fieldDB = tableBundle == null ? null : tableBundle.getB();
        if(fieldDB == null) //big assumption: assume field value is embedded in value. Decode method MUST be declared if this is not the case.
            return decodeColumnField(field, value);
        // Foreign key fields stay null when relations are off or the budget is used up.
        if(!loadRelations || params.mMaxRecursiveSteps == 0)
            return null; //return null if option specifies not to load relations:
        else {
            // The raw column string is the referenced item's unique id. It is looked up in the
            // shared cache first, then loaded from that table's readable database with the budget
            // reduced by one.
            F cachedTypedItem = params.mQueryMap.get(fieldDB, value); //check query map for item:
            return cachedTypedItem != null ? cachedTypedItem : fieldDB.getItem(value, fieldHelper.getReadableDatabase(), loadRelations, TypedQueryParams.recurse(params));
        }
    }

    /**
     * Fills the field with every item of lookup.cls whose lookup.column equals this item's unique
     * id. Nothing happens if the helper does not know that class.
     */
    protected <F> void setItemLookupField(T item, Field field, SQLiteDatabase database, boolean loadRelations, TypedQueryParams params) throws Exception {
        if(!loadRelations || params.mMaxRecursiveSteps == 0)
            return; //skip if option specifies not to load relations:
        DatabaseLookup lookup = field.getAnnotation(DatabaseLookup.class);
        JSATuple<JSATypedDbHelper, JSATypedDbBase<F>> tableBundle = mHelper.getHelperTableTuple((Class<F>) lookup.cls());
        JSATypedDbHelper fieldHelper = tableBundle == null ? null : tableBundle.getA();
        JSATypedDbBase<F> fieldDB =  tableBundle == null ? null : tableBundle.getB();
        if(fieldHelper != null && fieldDB != null) {
            // Relations of the found items are requested whatever loadRelations was; how deep they
            // load is limited only by the reduced budget.
            List<F> items = fieldDB.getSelectedItems(lookup.column(), this.getUniqueId(item), fieldHelper.getReadableDatabase(), true, TypedQueryParams.recurse(params));
            field.setAccessible(true);
            field.set(item, items);
        }
    }

    /**
     * Reads target ids from a join table, then loads those items from their own table. The field
     * is left untouched if either class is unknown to the helper.
     */
    protected <F> void setItemLookupManyToManyField(T item, Field field, SQLiteDatabase database, boolean loadRelations, TypedQueryParams params) throws Exception {
        if(!loadRelations || params.mMaxRecursiveSteps == 0)
            return; //skip if option specifies not to load relations:
        DatabaseLookupManyToMany lookup = field.getAnnotation(DatabaseLookupManyToMany.class);
        JSATuple<JSATypedDbHelper, ? extends JSATypedDbBase<?>> joinTableBundle = mHelper.getHelperTableTuple(lookup.joinTableItemClass());
        JSATypedDbHelper joinHelper =  joinTableBundle == null ? null : joinTableBundle.getA();
        JSATypedDbBase joinDB =  joinTableBundle == null ? null : joinTableBundle.getB();
        if(joinHelper == null || joinDB == null)
            return;
        JSATuple<JSATypedDbHelper, JSATypedDbBase<F>> tableBundle = mHelper.getHelperTableTuple((Class<F>) lookup.itemClass());
        JSATypedDbHelper fieldHelper =  tableBundle == null ? null : tableBundle.getA();
        JSATypedDbBase<F> fieldDB =  tableBundle == null ? null : tableBundle.getB();
        if(fieldHelper == null || fieldDB == null)
            return;
        SQLiteDatabase joinDatabase = joinHelper.getReadableDatabase();
        // Column and table names are joined into the SQL text, and only this item's id is bound as
        // a parameter. For example, item column tagId, match column postId and table PostTagDb
        // give: SELECT tagId AS id FROM PostTagDb WHERE postId = ?
        String query = "SELECT " + lookup.joinTableItemColumn() + " AS id FROM " + joinDB.getTableName() + " WHERE " + lookup.joinTableMatchColumn() + " = ?";
        String[] selectionArgs = new String[] { this.getUniqueId(item) };
        Cursor cursor = joinDatabase.rawQuery(query, selectionArgs);
        List<Map<String, String>> cursorItems;
        // The cursor is closed in the finally block even when reading its values throws.
        try {
            cursorItems = JSATypedDbBase.this.getCursorValues(cursor);
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        // Reads each row's value under the id alias and loads all of those items in one getItems
        // call, with the budget reduced by one.
        List<F> items = fieldDB.getItems(JSAArrayUtil.map(cursorItems, new JSAArrayUtil.MapFunction<Map<String, String>, String>() {
            @Override
            public String map(Map<String, String> value) {
                return value.get("id");
            }
        }), fieldHelper.getReadableDatabase(), true, TypedQueryParams.recurse(params));
        field.setAccessible(true);
        field.set(item, items);
    }

    /**
     * Looks up a method on this table class that takes the item's runtime class and
     * SQLiteDatabase, and assigns its result to the field. It is invoked with a null receiver, so
     * the method must be static.
     */
    protected <F> void setItemDerivedValueField(T item, Field field, SQLiteDatabase database, boolean loadRelations, TypedQueryParams params) throws Exception {
        if(!loadRelations || params.mMaxRecursiveSteps == 0)
            return; //skip if option specifies not to load relations:
        DatabaseDerivedValue value = field.getAnnotation(DatabaseDerivedValue.class);
        Method method = JSAObjectUtil.getDeclaredOrInheritedMethod(JSATypedDbBase.this.getClass(), value.methodName(), item.getClass(), SQLiteDatabase.class);
        method.setAccessible(true);
        Object result = method.invoke(null, item, database);
        field.setAccessible(true);
        field.set(item, result);
    }

    /**
     * Decoding mirrors encodeColumnField, but it chooses by the field's declared type rather than
     * by the value. A field declared as Object therefore skips the date and enum cases.
     */
    protected final Object decodeColumnField(Field field, String value) throws Exception {
        String methodName = field.getAnnotation(DatabaseColumn.class).decodingMethodName();
        if(methodName != null && !methodName.equals(""))
            return decodeColumnFieldWithMethod(field, value);
        if(field.getType().equals(Date.class)) {
            return decodeColumnFieldDate(field, value);
        } else if(field.getType().equals(Calendar.class) || field.getType().equals(GregorianCalendar.class)) {
            return decodeColumnFieldCalendar(field, value);
        } else if(field.getType().isEnum()) {
            // An unknown constant name throws IllegalArgumentException. loadItemFromCursor catches
            // it and returns null for the whole item.
            return Enum.valueOf((Class<Enum>) field.getType(), value);
        } else {
            Object result = decodeColumnFieldCustom(field, value);
            // A null result from the hook means not handled, so the generic string decoding
            // applies.
            return result != null ? result : JSAStringUtil.decodeString(value, field.getType());
        }
    }

    @SuppressLint("SimpleDateFormat")
    protected Object decodeColumnFieldDate(Field field, String value) throws Exception {
        // Returns the first successful parse. Null is returned when neither format parses, and the
        // field is then set to null.
        for(String possibleDecodingFormat : DATE_DECODING_FORMATS) {
            try {
                return new SimpleDateFormat(possibleDecodingFormat).parse(value);
            } catch(ParseException ex) {
                //try next format
            }
        }
        return null;
    }

    @SuppressLint("SimpleDateFormat")
    protected Object decodeColumnFieldCalendar(Field field, String value) throws Exception {
        for(String possibleDecodingFormat : DATE_DECODING_FORMATS) {
            try {
                Date date = new SimpleDateFormat(possibleDecodingFormat).parse(value);
                // A new GregorianCalendar in the default zone is set to the parsed instant. This
                // is returned for both Calendar and GregorianCalendar fields.
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                return calendar;
            } catch(ParseException ex) {
                //try next format
            }
        }
        return null;
    }

    protected Object decodeColumnFieldWithMethod(Field field, String value) throws Exception {
        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
        // The decoding method must take a single String. It is invoked with a null receiver, so it
        // must be static, unlike the encoding method.
        Method decodeMethod = JSAObjectUtil.getDeclaredOrInheritedMethod(JSATypedDbBase.this.getClass(), column.decodingMethodName(), String.class);
        decodeMethod.setAccessible(true);
        return decodeMethod.invoke(null, value);
    }

    /**
     * Matches only an explicit name in the annotation, so a column that takes its field's name by
     * fallback is not found and gives null.
     */
    protected Field getColumnField(String columnName) {
        for(Field field : mColumnFields)
            if(field.getAnnotation(DatabaseColumn.class).name().equals(columnName))
                return field;
        return null;
    }

    @Override
    public void createTable(SQLiteDatabase database) throws SQLException {
        // A null or closed connection raises an exception instead of failing inside execSQL.
        if(database == null || !database.isOpen())
            throw new RuntimeException("unable to create table: " + this.getTableName());
        String sql = buildCreateTableSQL(getCreateTableColumns(mCurrentVersion));
        database.execSQL(sql);
    }

    /**
     * Returns one pair per column field: the column name and its SQL type plus constraints. For
     * example, an autoincremented Integer key gives "INTEGER PRIMARY KEY AUTOINCREMENT", and a
     * String field with isNonNull and default x gives "TEXT NOT NULL DEFAULT 'x'".
     */
    protected List<JSATuple<String, String>> getCreateTableColumns(int currentVersion) {
        List<JSATuple<String, String>> output = new ArrayList<>();
        for(Field field : mColumnFields) {
            String columnName = getDatabaseColumnName(field);
            DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
            List<String> properties = new ArrayList<>();
            properties.add(getDatabaseColumnType(field));
            // Either flag makes the column primary. UNIQUE and NOT NULL are then not added, since
            // a primary key already carries those rules.
            boolean primary = column.isPrimaryKey() || column.isPrimaryKeyAutoIncremented();
            if(primary && column.isPrimaryKeyAutoIncremented())
                properties.add("PRIMARY KEY AUTOINCREMENT");
            else if(primary)
                properties.add("PRIMARY KEY");
            if(!primary && column.isUnique())
                properties.add("UNIQUE");
            if(!primary && column.isNonNull())
                properties.add("NOT NULL");
            if(!column.defaultValue().equals("")) {
                // The current date, time and timestamp constants are written as keywords so they
                // are evaluated; other default values are written as quoted literals.
                properties.add("DEFAULT " + getDefaultValueSQL(column.defaultValue()));
            }
            // A foreign key column name needs a table name and throws without one. A table name
            // alone references that table's primary key.
            boolean hasForeignKeyTable = !column.foreignKeyTableName().equals("");
            boolean hasForeignKeyColumn = !column.foreignKeyTableColumnName().equals("");
            if(hasForeignKeyColumn && !hasForeignKeyTable)
                throw new IllegalStateException("column: " + columnName + " declares foreign key column: " + column.foreignKeyTableColumnName() + " but not foreign key table");
            else if(hasForeignKeyColumn)
                properties.add("REFERENCES " + column.foreignKeyTableName() + "(" + column.foreignKeyTableColumnName() + ")");
            else if(hasForeignKeyTable)
                properties.add("REFERENCES " + column.foreignKeyTableName());
            output.add(new JSATuple<>(columnName, JSAArrayUtil.join(properties, " ")));
        }
        return output;
    }

    /**
     * The three time keywords pass through as is. Any other value becomes a quoted literal with
     * embedded quotes doubled; for example, it's becomes 'it''s'.
     */
    private static String getDefaultValueSQL(String defaultValue) {
        if(defaultValue.equals(DEFAULT_CURRENT_DATE) || defaultValue.equals(DEFAULT_CURRENT_TIME) || defaultValue.equals(DEFAULT_CURRENT_TIMESTAMP))
            return defaultValue;
        return "'" + defaultValue.replace("'", "''") + "'";
    }

    /**
     * Checks run in order: String, integer, floating point, boolean and enum types, then
     * references to this table class, then other classes that have a key, then encode and decode
     * methods, dates, and the subclass hook. A type that matches none of these throws.
     */
    protected final String getDatabaseColumnType(Field field) {
        Class<?> type = field.getType();
        if(type.equals(String.class))
            return COLUMN_TYPE_TEXT;
        if(JSAIntegerUtil.isInteger(type))
            return COLUMN_TYPE_INTEGER;
        if(JSAIntegerUtil.isFloatingPoint(type))
            return COLUMN_TYPE_REAL;
        if(JSABooleanUtil.isBoolean(type))
            return COLUMN_TYPE_TEXT;
        if(type.isEnum())
            return COLUMN_TYPE_TEXT;
        if(type.equals(this.getClass()) && mPrimaryKeyField == null)
            throw new IllegalArgumentException("foreign key has no unique id to reference");
        else if(type.equals(this.getClass()) && field.equals(mPrimaryKeyField))
            throw new IllegalArgumentException("unique id cannot reference itself as a foreign key");
        else if(type.equals(this.getClass()))
            return getDatabaseColumnType(mPrimaryKeyField);
        // A field whose type is another annotated class takes the type of that class's key; for
        // example, an Author field whose key is a Long becomes INTEGER. Scanning that class also
        // makes its column fields accessible.
        ColumnFieldsWrapper wrapper = getDatabaseColumnFields(type, mCurrentVersion);
        if(wrapper.getPrimaryKeyField() != null)
            return getDatabaseColumnType(wrapper.getPrimaryKeyField());
        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
        // Both an encoding and a decoding method must be named for the TEXT shortcut. With only
        // one of them, the remaining checks decide.
        if(column != null && !column.encodingMethodName().equals("") && !column.decodingMethodName().equals(""))
            return COLUMN_TYPE_TEXT;
        else if(type.equals(Date.class))
            return COLUMN_TYPE_TEXT;
        else if(type.equals(Calendar.class) || type.equals(GregorianCalendar.class))
            return COLUMN_TYPE_TEXT;
        String customColumnType = getDatabaseColumnTypeCustom(field);
        if(customColumnType != null)
            return customColumnType;
        throw new IllegalArgumentException("field column type cannot be resolved: " + field.getName() + ", use simple type or provide encodingMethodName and decodingMethodName");
    }

    protected String getDatabaseColumnName(Field field) {
        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
        // An empty annotation name falls back to the Java field name, so renaming such a field
        // renames its column.
        return column.name() != null && !column.name().equals("") ? column.name() : field.getName();
    }

    /**
     * Puts each field into the first category it fits, in this order of precedence: column,
     * lookup, many-to-many, derived. A column whose version range excludes currentVersion is
     * dropped unless it also carries a relation annotation.
     */
    protected static ColumnFieldsWrapper getDatabaseColumnFields(Class<?> type, int currentVersion) {
        List<Field> fields = new ArrayList<>();
        List<Field> lookupFields = new ArrayList<>();
        List<Field> lookupDbFields = new ArrayList<>();
        List<Field> derivedFields = new ArrayList<>();
        Field primaryKeyField = null;
        for(Field field : JSAObjectUtil.getDeclaredAndInheritedFields(type)) {
            DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
            DatabaseLookup lookup = field.getAnnotation(DatabaseLookup.class);
            DatabaseLookupManyToMany lookupDb = field.getAnnotation(DatabaseLookupManyToMany.class);
            DatabaseDerivedValue derivedValue = field.getAnnotation(DatabaseDerivedValue.class);
            // The range is inclusive. For example, fromVersion 2 excludes the column at version 1
            // and includes it from version 2 onward.
            if(column != null && currentVersion >= column.fromVersion() && currentVersion <= column.toVersion()) {
                if(column.isPrimaryKey() || column.isPrimaryKeyAutoIncremented())
                    primaryKeyField = field;
                // Only column fields are made accessible here; relation and derived fields are
                // made accessible when they are assigned.
                field.setAccessible(true);
                fields.add(field);
            } else if(lookup != null) {
                lookupFields.add(field);
            } else if(lookupDb != null) {
                lookupDbFields.add(field);
            } else if(derivedValue != null) {
                derivedFields.add(field);
            }
        }
        ColumnFieldsWrapper wrapper = new ColumnFieldsWrapper();
        wrapper.mPrimaryKeyField = primaryKeyField;
        wrapper.mColumnFields = fields;
        wrapper.mLookupFields = lookupFields;
        wrapper.mLookupManyToManyFields = lookupDbFields;
        wrapper.mDerivedValueFields = derivedFields;
        return wrapper;
    }

    @Override
    public void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) throws SQLException {
        // A table that does not exist yet is created directly with the current schema, so none of
        // the add-column rules apply to it.
        if(!isExistingTable(database, getTableName())) { //table missing: create it with the current version's columns
            String sql = buildCreateTableSQL(getCreateTableColumns(mCurrentVersion));
            database.execSQL(sql);
            return;
        }
        List<String> commands = getUpgradeTableCommands(database, oldVersion, newVersion);
        for(String command : commands) {
            database.execSQL(command);
        }
    }

    /**
     * Produces only ADD COLUMN commands for column fields missing from the database. A column that
     * has left the version range stays in the table.
     */
    protected List<String> getUpgradeTableCommands(SQLiteDatabase database, int oldVersion, int newVersion) {
        List<String> commands = new ArrayList<>();
        //detect new columns and add to db:
        for(Field field : mColumnFields)
            if(!isExistingColumn(database, getDatabaseColumnName(field)))
                commands.add(getAddColumnCommand(field));
        return commands;
    }

    /**
     * Builds one statement. For example, a non-null Integer rating with default 0 on NoteDb gives:
     * ALTER TABLE NoteDb ADD COLUMN rating INTEGER NOT NULL DEFAULT '0';
     */
    protected String getAddColumnCommand(Field field) {
        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
        List<String> properties = new ArrayList<>();
        String columnName = getDatabaseColumnName(field);
        properties.add(columnName);
        properties.add(getDatabaseColumnType(field));
        // SQLite's ALTER TABLE ADD COLUMN cannot add a PRIMARY KEY or UNIQUE column, so these
        // cases throw before any SQL runs.
        if(column.isPrimaryKey() || column.isPrimaryKeyAutoIncremented() || column.isUnique())
            throw new IllegalStateException("upgrade column cannot be primary or unique");
        if(column.defaultValue().equals(DEFAULT_CURRENT_DATE))
            throw new IllegalStateException("upgrade column cannot have " + DEFAULT_CURRENT_DATE + " default");
        if(column.defaultValue().equals(DEFAULT_CURRENT_TIME))
            throw new IllegalStateException("upgrade column cannot have " + DEFAULT_CURRENT_TIME + " default");
        if(column.defaultValue().equals(DEFAULT_CURRENT_TIMESTAMP))
            throw new IllegalStateException("upgrade column cannot have " + DEFAULT_CURRENT_TIMESTAMP + " default");
        // Existing rows need a value for a new NOT NULL column, so SQLite requires a default for
        // it.
        if(column.isNonNull() && column.defaultValue().equals(""))
            throw new IllegalStateException("non-null upgrade column must have default");
        if(column.isNonNull())
            properties.add("NOT NULL");
        if(!column.defaultValue().equals(""))
            properties.add("DEFAULT " + getDefaultValueSQL(column.defaultValue()));
        boolean hasForeignKeyTable = !column.foreignKeyTableName().equals("");
        boolean hasForeignKeyColumn = !column.foreignKeyTableColumnName().equals("");
        if(hasForeignKeyColumn && !hasForeignKeyTable)
            throw new IllegalStateException("column: " + columnName + " declares foreign key column: " + column.foreignKeyTableColumnName() + " but not foreign key table");
        else if(hasForeignKeyColumn)
            properties.add("REFERENCES " + column.foreignKeyTableName() + "(" + column.foreignKeyTableColumnName() + ")");
        else if(hasForeignKeyTable)
            properties.add("REFERENCES " + column.foreignKeyTableName());
        return "ALTER TABLE " + this.getTableName() + " ADD COLUMN " + JSAArrayUtil.join(properties, " ") + ";";
    }

    @Override
    public long insertItemReturningRowId(T item, SQLiteDatabase database, TypedUpdateParams params) {
        // A null item returns -1 and nothing is written.
        if(item == null)
            return -1;
        // The id is captured before the insert so it can be compared with the row id the insert
        // returns.
        String id = getUniqueId(item);
        // Default methods run before the insert, so the values they fill in are encoded into the
        // new row.
        setDefaultValuesOnInsert(item);
        long rowId = super.insertItemReturningRowId(item, database, params);
        // For a new item with a null Long key, the id is null and the insert returns 5. Because
        // "5" differs from null, the key is set from "5" through decodeColumnField, the same way a
        // value read from the table is decoded.
        if(mPrimaryKeyField != null && mPrimaryKeyIsRowId && !Long.toString(rowId).equals(id)) {
            try {
                mPrimaryKeyField.set(item, JSATypedDbBase.this.decodeColumnField(mPrimaryKeyField, Long.toString(rowId)));
            } catch (Exception ex) {
                JSALogUtil.e("error setting new id on item insert: " + this.getTableName() + ": " + rowId, ex, this.getClass(), JSATypedDbBase.class);
            }
        }
        return rowId;
    }

    /**
     * Each field's failure is logged, and the remaining fields still get their defaults.
     */
    protected void setDefaultValuesOnInsert(T item) {
        for(Field field : mColumnFields) {
            try {
                setDefaultValueWithMethod(field, item);
            } catch(Exception ex) {
                JSALogUtil.e("error setting default value on item on insert: " + this.getTableName(), ex, this.getClass(), JSATypedDbBase.class);
            }
        }
    }

    /**
     * Applies only when the annotation names a method and the field is still null. The method is
     * looked up on this table class with the item's runtime class as its parameter and invoked on
     * this instance. A null lookup result leaves the field unchanged.
     */
    protected void setDefaultValueWithMethod(Field field, T item) throws Exception {
        DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
        String methodName = column.defaultValueMethodName();
        if(methodName == null || methodName.equals("")) //no default method, return:
            return;
        if(field.get(item) != null) //field value already set, return:
            return;
        Class<? extends Object> itemClass = item.getClass();
        Method defaultValueMethod = JSAObjectUtil.getDeclaredOrInheritedMethod(this.getClass(), methodName, itemClass);
        if(defaultValueMethod == null) //method not found, return:
            return;
        defaultValueMethod.setAccessible(true);
        field.set(item, defaultValueMethod.invoke(this, item));
    }

    /**
     * Delete item from db.
     *
     * @param item Item to delete.
     * @param database DB connection.
     * @return Rows affected.
     */
    @Override
    public int deleteItem(T item, SQLiteDatabase database) {
        // Deleting by item needs a key to identify the row.
        if(mPrimaryKeyField == null)
            throw new IllegalArgumentException();
        return super.deleteItem(item, database);
    }

    /**
     * Delete items from array.
     *
     * @param items Items to delete.
     * @param database DB connection.
     * @return Rows affected.
     */
    public int deleteItems(T[] items, SQLiteDatabase database) {
        return deleteItems(JSAArrayUtil.toArrayList(items), database);
    }

    /**
     * Delete items from list.
     *
     * @param items Collection of items to delete.
     * @param database DB connection.
     * @return Rows affected.
     */
    public int deleteItems(List<? extends T> items, SQLiteDatabase database) {
        // The missing-key check comes before the null checks, so a table without a key throws even
        // for a null list.
        if(mPrimaryKeyField == null)
            throw new IllegalArgumentException();
        // A null list or a null or closed connection deletes nothing and returns 0.
        if(items == null || database == null || !database.isOpen())
            return 0;
        // Items are reduced to their encoded unique ids, the same strings used as the key column
        // values.
        List<String> ids = JSAArrayUtil.map(items, new JSAArrayUtil.MapFunction<T, String>() {
            @Override
            public String map(T item) {
                return getUniqueId(item);
            }
        });
        return deleteRows(ids, database);
    }

    /**
     * Override hook. Returning null means not handled, and the generic string decoding is used.
     */
    protected Object decodeColumnFieldCustom(Field field, String value) throws Exception {
        return null;
    }

    /**
     * Override hook. Returning null falls back to the value's toString.
     */
    protected String encodeColumnFieldCustom(Field field, T item) throws Exception {
        return null;
    }

    /**
     * Override hook for field types the built-in rules cannot map. Returning null makes
     * getDatabaseColumnType throw.
     */
    protected String getDatabaseColumnTypeCustom(Field field) {
        return null;
    }

    /**
     * Cache for one load operation, keyed first by item class and then by unique id. Two tables
     * that store the same item class share one bucket.
     */
    protected static class QueryMap {

        protected Map<Class<?>, Map<String, Object>> mMap = new HashMap<>();

        protected <T> void add(JSATypedDbBase<T> db, T item) {
            if(!mMap.containsKey(db.mCls))
                mMap.put(db.mCls, new HashMap<String, Object>());
            // Entries are keyed by the item's encoded unique id.
            mMap.get(db.mCls).put(db.getUniqueId(item), item);
        }

        protected <T> T get(JSATypedDbBase<T> db, String uid) {
            if(!mMap.containsKey(db.mCls))
                return null;
            return (T) mMap.get(db.mCls).get(uid);
        }

    }

    /**
     * Records what one write operation has already saved: the unique ids per item class, and the
     * item objects themselves.
     */
    protected static class UpdateMap {

        protected Map<Class<?>, List<String>> mMap = new HashMap<>();
        /**
         * Identity-based, so two equal but separate objects are tracked apart, and the items'
         * equals and hashCode are never called.
         */
        protected Set<Object> mItems = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

        protected void add(JSATypedDbBase<?> db, String uid) {
            if(!mMap.containsKey(db.mCls))
                mMap.put(db.mCls, new ArrayList<String>());
            List<String> uids = mMap.get(db.mCls);
            // The list is searched in linear time, and each id is kept only once.
            if(!uids.contains(uid))
                uids.add(uid);
        }

        protected boolean contains(JSATypedDbBase<?> db, String uid) {
            if(!mMap.containsKey(db.mCls))
                return false;
            List<String> uids = mMap.get(db.mCls);
            return uids.contains(uid);
        }
    }

    /**
     * Holds the cache and recursion budget that a load shares with every nested load it triggers.
     */
    public static class TypedQueryParams extends QueryParams {

        private final QueryMap mQueryMap;
        private final int mMaxRecursiveSteps;

        public TypedQueryParams() {
            super();
            mQueryMap = new QueryMap();
            // Integer.MAX_VALUE makes the budget unlimited in practice.
            mMaxRecursiveSteps = Integer.MAX_VALUE;
        }

        /**
         * Query paramters object. Default updates all fields upto specified max steps.
         *
         * @param maxRecursiveSteps Max number of recursive steps to take when calculating result set.
         */
        public TypedQueryParams(int maxRecursiveSteps) {
            super();
            // -1 means unlimited, and 0 loads no relations at all. With 1, direct relations load,
            // but each related item gets budget 0, so its own foreign keys stay null and its
            // lookups are skipped.
            if(maxRecursiveSteps < -1)
                throw new IllegalArgumentException();
            mQueryMap = new QueryMap();
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        /**
         * Allows for the use of the same query map across multiple result loading operations.
         * Not required.
         *
         * @param params Parameter object to duplicate.
         * @param maxRecursiveSteps Max number of recursive steps to take when calculating result set.
         */
        public TypedQueryParams(TypedQueryParams params, int maxRecursiveSteps) {
            super();
            if(params == null || maxRecursiveSteps < -1)
                throw new IllegalArgumentException();
            // The cache is shared, so items built by an earlier call come back as the same
            // instances instead of being read again.
            mQueryMap = params.mQueryMap;
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        private TypedQueryParams(QueryMap queryMap, int maxRecursiveSteps) {
            super();
            mQueryMap = queryMap;
            mMaxRecursiveSteps = maxRecursiveSteps;
        }

        /**
         * Keeps the same cache and lowers the budget by one for each step into another table.
         */
        private static TypedQueryParams recurse(TypedQueryParams params) {
            return new TypedQueryParams(params.mQueryMap, params.mMaxRecursiveSteps - 1);
        }
    }

    /**
     * Holds the update map and recursion budget that a write shares with every nested write of
     * referenced items.
     */
    public static class TypedUpdateParams extends UpdateParams {

        private final UpdateMap mUpdateMap;
        private final int mMaxRecursiveSteps;

        public TypedUpdateParams() {
            super();
            mUpdateMap = new UpdateMap();
            mMaxRecursiveSteps = Integer.MAX_VALUE;
        }

        /**
         * Update paramters object. Default updates all fields upto specified max steps.
         *
         * @param maxRecursiveSteps Max number of recursive steps to take when calculating result set.
         */
        public TypedUpdateParams(int maxRecursiveSteps) {
            super();
            if(maxRecursiveSteps < -1)
                throw new IllegalArgumentException();
            mUpdateMap = new UpdateMap();
            // As with queries, -1 means unlimited and 0 means referenced items are not written, so
            // only their current ids are stored.
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        /**
         * Allows for the use of the same update map across multiple update operations.
         * Not required.
         *
         * @param params Parameter object to duplicate.
         * @param maxRecursiveSteps Max number of recursive steps to take when calculating result set.
         */
        public TypedUpdateParams(TypedUpdateParams params, int maxRecursiveSteps) {
            super();
            if(params == null || maxRecursiveSteps < -1)
                throw new IllegalArgumentException();
            // Sharing the update map means items saved in an earlier call are treated as already
            // written and are not saved again.
            mUpdateMap = params.mUpdateMap;
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        private TypedUpdateParams(UpdateMap updateMap, int maxRecursiveSteps) {
            super();
            mUpdateMap = updateMap;
            mMaxRecursiveSteps = maxRecursiveSteps;
        }

        /**
         * Keeps the same update map and lowers the budget by one for each referenced table.
         */
        private static TypedUpdateParams recurse(TypedUpdateParams params) {
            return new TypedUpdateParams(params.mUpdateMap, params.mMaxRecursiveSteps - 1);
        }
    }

    /**
     * Holds the result of one field scan so the constructor and getDatabaseColumnType can read all
     * the lists together.
     */
    private static final class ColumnFieldsWrapper {
        private Field mPrimaryKeyField;
        private List<Field> mColumnFields, mLookupFields, mLookupManyToManyFields, mDerivedValueFields;

        private Field getPrimaryKeyField() {
            return mPrimaryKeyField;
        }

        private List<Field> getColumnFields() {
            return mColumnFields;
        }

        private List<Field> getLookupFields() {
            return mLookupFields;
        }

        private List<Field> getLookupManyToManyFields() {
            return mLookupManyToManyFields;
        }

        private List<Field> getDerivedValueFields() {
            return mDerivedValueFields;
        }
    }

    /**
     * Describes database column name, type and attributes.
     * <p>
     * Column types are based on annotated field type: e.g. java.lang.Integer -> COLUMN_TYPE_INTEGER.
     * <p>
     * Encoding and decoding methods need to be used if field value cannot be converted to or from
     * database column value.
     * <ul>
     * <li>{@link DatabaseColumn#encodingMethodName()}</li>
     * <li>{@link DatabaseColumn#decodingMethodName()}</li>
     * <li>{@link DatabaseColumn#isPrimaryKey()}</li>
     * <li>{@link DatabaseColumn#isPrimaryKeyAutoIncremented()}</li>
     * <li>{@link DatabaseColumn#isUnique()}</li>
     * <li>{@link DatabaseColumn#isNonNull()}</li>
     * <li>{@link DatabaseColumn#defaultValue()}</li>
     * <li>{@link DatabaseColumn#defaultValueMethodName()}</li>
     * <li>{@link DatabaseColumn#foreignKeyTableColumnName()}</li>
     * <li>{@link DatabaseColumn#foreignKeyTableName()}</li>
     * </ul>
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public static @interface DatabaseColumn {
        /**
         * Empty means the column is named after the field.
         */
        String name() default "";
        /**
         * Names a method on the table class that turns the field value into the stored string.
         */
        String encodingMethodName() default "";
        String decodingMethodName() default "";
        /**
         * Left as Object, the value's runtime class is used to find the encoding method.
         */
        Class<?> encodingMethodArgumentType() default Object.class;
        boolean isPrimaryKey() default false;
        /**
         * Either this flag or isPrimaryKey makes the field the key; this one adds AUTOINCREMENT.
         */
        boolean isPrimaryKeyAutoIncremented() default false;
        boolean isUnique() default false;
        boolean isNonNull() default false;
        /**
         * Written as a quoted SQL literal unless it is one of the three time keywords. A null
         * field with a default is left out of writes.
         */
        String defaultValue() default "";
        /**
         * Names a method that fills a null field just before insert; it is not called on update.
         */
        String defaultValueMethodName() default "";
        /**
         * Needs foreignKeyTableName to be set as well, or building the column throws.
         */
        String foreignKeyTableColumnName() default "";
        String foreignKeyTableName() default "";
        /**
         * Together with toVersion, forms an inclusive range of table versions in which the column
         * exists.
         */
        int fromVersion() default 1;
        int toVersion() default Integer.MAX_VALUE;
    }

    /**
     * Describes a list of items of class cls, loaded from their table where the given column
     * matches this item's unique id.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public static @interface DatabaseLookup {
        Class<?> cls();
        /**
         * Matched against this item's unique id string.
         */
        String column();
    }

    /**
     * Describes a list of items of class itemClass, loaded through the join table of
     * joinTableItemClass items: joinTableMatchColumn matches this item's unique id and
     * joinTableItemColumn holds the unique ids of the referenced items.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public static @interface DatabaseLookupManyToMany {
        Class<?> joinTableItemClass();
        /**
         * Read through the alias id, so its values must be unique ids of itemClass items.
         */
        String joinTableItemColumn();
        String joinTableMatchColumn();
        Class<?> itemClass();
    }

    /**
     * Annotates field set from the result of a static method on this table class, called with the
     * item and the database connection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public static @interface DatabaseDerivedValue {
        /**
         * Must be static and take the item class and a SQLiteDatabase; it only runs when relations
         * load with a budget above zero.
         */
        String methodName();
    }

}
