/*
 * ORMLite open helper that, during the configure, create, upgrade and downgrade callbacks,
 * remembers the database being opened and returns it from both getters. Code inside those
 * callbacks can then get a database without calling back into the open path, which
 * SQLiteOpenHelper rejects as recursive. onOpen clears the reference and can enable foreign keys
 * on writable databases.
 */
package nz.co.meldavia.android.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class JSAOrmliteOpenHelper extends OrmLiteSqliteOpenHelper {

    // Non-null only from the first lifecycle callback until onOpen.
    private SQLiteDatabase mUpgradeDatabase;

    public JSAOrmliteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

        this(new JSASQLiteOpenHelper.DefaultConfig(context, name, factory, version));
    }

    public JSAOrmliteOpenHelper(JSASQLiteOpenHelperUtil.Config config) {

        super(new JSASQLiteOpenHelperUtil.DatabaseContextWrapper(config), config.getName(),
                config.getCursorFactory(), config.getVersion());
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {

        // Uses the same monitor as the framework's synchronized getters, so this check cannot
        // interleave with an open in progress.
        synchronized (this) {
            if (mUpgradeDatabase != null) {
                return mUpgradeDatabase;
            } else {
                return super.getReadableDatabase();
            }
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {

        synchronized (this) {
            if (mUpgradeDatabase != null) {
                return mUpgradeDatabase;
            } else {
                return super.getWritableDatabase();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        // An override of onCreate or onUpgrade must call super first so the database is captured
        // before any getter call.
        mUpgradeDatabase = database;
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {

        mUpgradeDatabase = database;
    }

    @Override
    @TargetApi(11)
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        mUpgradeDatabase = database;
        super.onDowngrade(database, oldVersion, newVersion);
    }

    @Override
    @TargetApi(16)
    public void onConfigure(SQLiteDatabase database) {

        // onConfigure runs before onCreate and onUpgrade, so from here the reference covers the
        // whole open sequence.
        mUpgradeDatabase = database;
        super.onConfigure(database);
    }

    @Override
    public void onOpen(SQLiteDatabase database) {

        super.onOpen(database);
        // Cleared after super.onOpen, so later calls go back to the helper's own cached database.
        mUpgradeDatabase = null;

        if (!database.isReadOnly() && isForeignKeyConstraintsEnabled()) {
            database.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    // Override to return true to enable foreign key enforcement.
    protected boolean isForeignKeyConstraintsEnabled() {

        return false;
    }
}
