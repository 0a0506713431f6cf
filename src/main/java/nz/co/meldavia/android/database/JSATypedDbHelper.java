package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

/**
 * Open helper that creates and upgrades the typed tables returned by {@link #getTableMap(Context, int)}
 */
@SuppressWarnings("unused")
public abstract class JSATypedDbHelper extends JSASQLiteOpenHelper {
    /**
     * Maps each class to the table that stores it, allowing tables to be looked up via their class
     */
    protected final Map<Class<?>, JSATypedDbBase<?>> mTableMap;

    @Deprecated
    public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory,
                            int version, String assetFileName) {
        this(new ImportFromAssetsConfig(context, name, version,
                true, assetFileName));
    }

    @Deprecated
    public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory,
                            int version, boolean copyToExternal) {
        this(new ImportFromAssetsConfig(context, name, cursorFactory, version,
                copyToExternal, name));
    }

    @Deprecated
    public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory,
                            int version, boolean copyToExternal,
                            String assetFileName) {
        this(new ImportFromAssetsConfig(context, name, cursorFactory, version,
                copyToExternal, assetFileName));
    }

    public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory,
                            int version) {
        this(new DefaultConfig(context, name, cursorFactory, version));
    }

    public JSATypedDbHelper(JSASQLiteOpenHelperUtil.Config config) {
        super(config);

        // getTableMap() is called after super(), so subclass fields set in their own constructors
        // are not yet assigned when it runs.
        mTableMap = getTableMap(config.getContext(), config.getVersion());
        if (!isTableMapValid(mTableMap))
            throw new IllegalArgumentException("table map must be non null and have matching class pairs");
    }

    /**
     * Returns the known table base for the provided class.
     * A table matches when its key in the table map or its own class equals the provided class.
     * The tables of this helper are searched first, then those of the external helpers.
     *
     * @param cls The class to retrieve the table for
     * @return The table base associated with the provided class or null if not found.
     * <p/>
     * Note: This method does not traverse super class hierarchies.
     */
    public <T> JSATypedDbBase<T> getTable(Class<T> cls) {
        JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> tuple = getHelperTableTuple(cls);
        return tuple != null ? tuple.getB() : null;
    }

    /**
     * Get the helper that is associated with the provided class.
     *
     * @param cls The class to get the associated helper for.
     * @return returns the helper that is associated with the class or null if not found.
     */
    public <T> JSATypedDbHelper getHelper(Class<T> cls) {
        JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> tuple = getHelperTableTuple(cls);
        return tuple != null ? tuple.getA() : null;
    }

    /**
     * Get the helper and table associated with the provided class.
     *
     * @param cls The class to get the associated helper and table for.
     * @return returns the helper and table that are associated with the class or null if not found.
     */
    protected <T> JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> getHelperTableTuple(Class<T> cls) {
        JSATypedDbBase<T> table = getTableInternal(this, cls);
        if (table != null) { // if we find it return it
            return new JSATuple<JSATypedDbHelper, JSATypedDbBase<T>>(this, table);
        }
        List<JSATypedDbHelper> externalHelpers = getExternalDbHelpers();
        // Subclasses supply further helpers to search by overriding getExternalDbHelpers(); null
        // and an empty list both mean none.
        if (externalHelpers == null || externalHelpers.size() == 0) // if there are no external helpers return null
            return null;

        for (JSATypedDbHelper helper : externalHelpers) {
            table = getTableInternal(helper, cls);
            if (table != null) { // if we find it return it
                return new JSATuple<JSATypedDbHelper, JSATypedDbBase<T>>(helper, table);
            }
        }
        return null;
    }

    /**
     * Helper method for getting JSATypedDbBase. static in order to work with any helper including externals.
     */
    @SuppressWarnings("unchecked")
    private static <T> JSATypedDbBase<T> getTableInternal(JSATypedDbHelper helper, Class<T> cls) {
        Set<Class<?>> keys = helper.mTableMap.keySet();
        for (Class<?> classKey : keys) {
            JSATypedDbBase<?> tableBase = helper.mTableMap.get(classKey);
            // For each entry, both the key and the table's own class are tested before moving on.
            // If several entries could match, which one wins depends on the map's iteration order.
            if (classKey.equals(cls)) { // if we find an exact match return it
                return (JSATypedDbBase<T>) tableBase;
            }
            // This lets callers look up a table by its table subclass as well as by the class of
            // the rows it stores.
            if (tableBase.getClass().equals(cls)) { // if the table class matches the search class return it
                return (JSATypedDbBase<T>) tableBase;
            }
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Calling super first sets mUpgradeDatabase, so tables may call getWritableDatabase()
        // during creation.
        super.onCreate(database);
        // All tables are created in one transaction, so a failure in any createTable() leaves no
        // partial schema.
        database.beginTransaction();
        try {
            Set<Class<?>> keys = mTableMap.keySet();
            for (Class<?> classKey : keys) {
                JSATypedDbBase<?> table = mTableMap.get(classKey);
                table.createTable(database);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every table gets the same old and new versions and must handle each step between them
        // itself. The transaction rolls back all tables if any one throws.
        super.onUpgrade(database, oldVersion, newVersion);
        database.beginTransaction();
        try {
            Set<Class<?>> keys = mTableMap.keySet();
            for (Class<?> classKey : keys) {
                JSATypedDbBase<?> table = mTableMap.get(classKey);
                table.upgradeTable(database, oldVersion, newVersion);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The mapping from the class type to its table implementation should be such that the key and the value match.
     *
     * @param tableMap The table map we wish to validate the mappings for
     * @return True if
     * the table map is not null,
     * no key or value is null
     * <p/>
     * and for each mapping the key equals the class of the table's value type
     * <p/>
     * NOTE: This method does not follow object hierarchies.
     */
    protected static boolean isTableMapValid(Map<Class<?>, JSATypedDbBase<?>> tableMap) {
        if (tableMap == null) {
            return false;
        }
        for (Class<?> keyClass : tableMap.keySet()) {
            if (keyClass == null) {
                return false;
            }
            if (tableMap.get(keyClass) == null) {
                return false;
            }
            // mCls is the row class the table was built for; a map entry is rejected unless its
            // key is exactly that class, with no subclass matching.
            if (!keyClass.equals(tableMap.get(keyClass).mCls)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drop and create the managed tables in a single transaction
     *
     * @return true if it completes the commands successfully and returns without throwing an exception
     */
    public boolean recreateTables() {
        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            Set<Class<?>> keys = mTableMap.keySet();
            for (Class<?> classKey : keys) {
                JSATypedDbBase<?> table = mTableMap.get(classKey);
                // The false argument is passed to JSADbBase.dropTable() for every table before any
                // table is recreated.
                JSADbBase.dropTable(database, table.getTableName(), false);
            }
            // The nested transaction begun inside onCreate() joins this one, so the drops and
            // creates commit or roll back together. onCreate() also sets mUpgradeDatabase, and it
            // stays set until the next onOpen().
            onCreate(database);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            JSALogUtil.e("error resetting database tables", e, JSATypedDbHelper.class);
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Get the external db helpers that are also searched when looking up tables by class.
     *
     * @return the external db helpers, or null if there are none
     */
    protected List<JSATypedDbHelper> getExternalDbHelpers() {
        return null;
    }

    /**
     * @param context The context of the database
     * @param version The version for the database used by this open helper
     * @return Return a map with no null elements. Each key must match the class type of its table.
     */
    protected abstract Map<Class<?>, JSATypedDbBase<?>> getTableMap(Context context, int version);
}
