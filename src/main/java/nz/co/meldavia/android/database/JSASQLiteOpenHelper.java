package nz.co.meldavia.android.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

/**
 * SQLite open helper meant to be extended.
 * It differs from {@link SQLiteOpenHelper} in the following ways
 * <ul>
 *      <li>It offers the possibility to import a database from assets when constructed.
 *      <li>It optionally offers the possibility of storing the database in external storage.
 *      <li>While a callback is running, getReadableDatabase() and getWritableDatabase()
 *      return the database passed to that callback.
 * </ul>
 */
@SuppressWarnings("unused")
public abstract class JSASQLiteOpenHelper extends SQLiteOpenHelper {
    /* The database passed to the most recent open helper callback. It is returned by
       getReadableDatabase() and getWritableDatabase() until onOpen() clears it.
     */
    private SQLiteDatabase mUpgradeDatabase;

    /**
     * Config with only a name, cursor factory and version, used by the non-importing constructors;
     * all behaviour lives in JSASQLiteOpenHelperUtil.DefaultConfigImpl.
     */
    @SuppressWarnings("unused")
    protected final static class DefaultConfig extends JSASQLiteOpenHelperUtil.DefaultConfigImpl {
        public DefaultConfig(Context context, String name, int version) {
            super(context, name, version);
        }

        public DefaultConfig(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
            super(context, name, cursorFactory, version);
        }
    }

    /**
     * Config for a database whose file is kept under the given external storage directory rather
     * than the default location; the directory may be passed as a path string or as a File.
     */
    @SuppressWarnings("unused")
    protected final static class ExternalStorageConfig
            extends JSASQLiteOpenHelperUtil.ExternalStorageConfigImpl {
        public ExternalStorageConfig(Context context, int version, String externalStorageDirectory) {
            super(context, version, externalStorageDirectory);
        }

        public ExternalStorageConfig(Context context, SQLiteDatabase.CursorFactory cursorFactory,
                                     int version, String externalStorageDirectory) {
            super(context, cursorFactory, version, externalStorageDirectory);
        }

        public ExternalStorageConfig(
                Context context, int version, File externalStorageDirectory) {
            super(context, version, externalStorageDirectory);
        }

        public ExternalStorageConfig(Context context, SQLiteDatabase.CursorFactory cursorFactory,
                                     int version, File externalStorageDirectory) {
            super(context, cursorFactory, version, externalStorageDirectory);
        }
    }

    /**
     * Config for a database imported from the given asset directory when the helper is
     * constructed; copyToInternalStore selects where the imported copy is placed.
     */
    @SuppressWarnings("unused")
    protected final static class ImportFromAssetsConfig
            extends JSASQLiteOpenHelperUtil.ImportFromAssetsConfigImpl {
        public ImportFromAssetsConfig(
                Context context, String name, int version, String assetDirectory) {
            super(context, name, version, assetDirectory);
        }

        public ImportFromAssetsConfig(Context context, String name, int version,
                                      boolean copyToInternalStore, String assetDirectory) {
            super(context, name, version, copyToInternalStore, assetDirectory);
        }

        public ImportFromAssetsConfig(
                Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version,
                boolean copyToInternalStore, String assetDirectory) {
            super(context, name, cursorFactory, version, copyToInternalStore, assetDirectory);
        }
    }

    @SuppressWarnings("unused")
    /**
     * @deprecated Use {@link #JSASQLiteOpenHelper(JSASQLiteOpenHelperUtil.Config)} with an
     * ImportFromAssetsConfig instead.
     */
    @Deprecated
    public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory,
                               int version, String assetFileName) {
        // The cursorFactory argument is not passed on here, so this constructor always uses the
        // config's default factory.
        this(new ImportFromAssetsConfig(context, name, version,
                true, assetFileName));
    }

    @SuppressWarnings("unused")
    /**
     * @deprecated Use {@link #JSASQLiteOpenHelper(JSASQLiteOpenHelperUtil.Config)} with an
     * ImportFromAssetsConfig instead.
     */
    @Deprecated
    public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory,
                               int version, boolean copyToExternal) {
        // The database name doubles as the asset directory name, and copyToExternal is passed
        // where the config expects copyToInternalStore.
        this(new ImportFromAssetsConfig(context, name, cursorFactory, version,
                copyToExternal, name));
    }

    @SuppressWarnings("unused")
    /**
     * @deprecated Use {@link #JSASQLiteOpenHelper(JSASQLiteOpenHelperUtil.Config)} with an
     * ImportFromAssetsConfig instead.
     */
    @Deprecated
    public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory,
                               int version, boolean copyToExternal, String assetFileName) {
        this(new ImportFromAssetsConfig(context, name, cursorFactory, version,
                copyToExternal, assetFileName));
    }

    @SuppressWarnings("unused")
    public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory,
                               int version) {
        this(new DefaultConfig(context, name, cursorFactory, version));
    }

    /**
     * The context given to SQLiteOpenHelper is wrapped so that database file lookups follow the
     * config, which is how the asset import and external storage options take effect.
     */
    public JSASQLiteOpenHelper(JSASQLiteOpenHelperUtil.Config config) {
        super(new JSASQLiteOpenHelperUtil.DatabaseContextWrapper(config),
                config.getName(), config.getCursorFactory(), config.getVersion());
    }

    /**
     * While a callback is running, this returns the callback's database instead of calling super,
     * because asking SQLiteOpenHelper for a database from inside its own callback would re-enter
     * the open it is still performing.
     */
    public SQLiteDatabase getReadableDatabase() {
        synchronized (this) {
            // Reading mUpgradeDatabase under the helper's lock keeps the check and the super call
            // together, but the callbacks write the field without that lock.
            return mUpgradeDatabase != null
                    ? mUpgradeDatabase
                    : super.getReadableDatabase();
        }
    }

    /**
     * Same rule as getReadableDatabase(): while a callback is running, the callback's database is
     * returned even if it is not yet fully upgraded.
     */
    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            return mUpgradeDatabase != null
                    ? mUpgradeDatabase
                    : super.getWritableDatabase();
        }
    }

    /**
     * Called when the database is first created. Subclasses create their tables and data here.
     *
     * @param database The database that this open helper is responsible for. It is also the value of mUpgradeDatabase whilst onCreate()
     *                 is being executed. Therefore getReadableDatabase() and getWritableDatabase() return it during this callback.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Set a value for mUpgradeDatabase so that the database object can be used in the middle of the callback
        mUpgradeDatabase = database;
    }

    /**
     * Called when the database version on disk is older than the version in code.
     *
     * @param database The database that this open helper is responsible for. It is also the value of mUpgradeDatabase whilst onUpgrade()
     *                 is being executed. Therefore getReadableDatabase() and getWritableDatabase() return it during this callback.
     * @param oldVersion The version on disk (the one that this upgrade code brings up to the new version)
     * @param newVersion The current version in code (and the one to which this is bringing the database up)
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Set a value for mUpgradeDatabase so that the database object can be used in the middle of the callback
        mUpgradeDatabase = database;
    }

    /**
     * Called when the database version on disk is newer than the version in code.
     *
     * @param database The database that this open helper is responsible for. It is also the value of mUpgradeDatabase whilst onDowngrade()
     *                 is being executed. Therefore getReadableDatabase() and getWritableDatabase() return it during this callback.
     * @param oldVersion  The version on disk
     * @param newVersion  The current version in code
     */
    @Override
    @TargetApi(11)
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Set a value for mUpgradeDatabase so that the database object can be used in the middle of the callback
        mUpgradeDatabase = database;
        // Calling super keeps SQLiteOpenHelper's default downgrade behaviour, which throws;
        // subclasses that support downgrades must override without calling this.
        super.onDowngrade(database, oldVersion, newVersion);
    }

    /**
     * Called when the database connection is being configured.
     *
     * @param database The database that this open helper is responsible for. It is also the value of mUpgradeDatabase whilst onConfigure()
     *                 is being executed. Therefore getReadableDatabase() and getWritableDatabase() return it during this callback.
     */
    @Override
    @TargetApi(16)
    public void onConfigure(SQLiteDatabase database) {
        // Set a value for mUpgradeDatabase so that the database object can be used in the middle of the callback
        mUpgradeDatabase = database;
        // Subclasses overriding onConfigure() must call super first so that mUpgradeDatabase is
        // set before they use getReadableDatabase() or getWritableDatabase().
        super.onConfigure(database);
    }

    /**
     * Called when the database has been opened. Clears mUpgradeDatabase and, for writable databases,
     * enables foreign key constraints when {@link #isForeignKeyConstraintsEnabled()} returns true.
     *
     * @param database The database that has been opened
     */
    @Override
    public void onOpen(SQLiteDatabase database) {
        // onOpen() is the last callback of an open, so clearing the field here ends the callback
        // window; later calls go back to SQLiteOpenHelper.
        super.onOpen(database);
        mUpgradeDatabase = null;
        if (!database.isReadOnly() && isForeignKeyConstraintsEnabled()) {
            database.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    /**
     * Override to return true to enforce foreign keys on writable connections.
     */
    @SuppressWarnings("SameReturnValue")
    protected boolean isForeignKeyConstraintsEnabled() {
        return false;
    }
}
