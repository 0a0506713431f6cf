package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.database.JSASQLiteOpenHelper;

/**
 * Utility class for {@link JSASQLiteOpenHelper} - a version of 
 * {@link android.database.sqlite.SQLiteOpenHelper SQLiteOpenHelper}
 * which lets you do more with databases by enabling subclasses to intercept the
 * {@link ContextWrapper#openOrCreateDatabase(String, int, SQLiteDatabase.CursorFactory, DatabaseErrorHandler)}
 * mechanism through a {@link DatabaseContextWrapper} 
 * mechanism.
 * 
 */
public class JSASQLiteOpenHelperUtil {

    
    
    
    /**
     * A database configuration interface.
     */
    public static interface Config {
        
        /** The context. */
        public Context getContext();
        /** The database name. */
        public String getName();
        /** The database {@link CursorFactory}. */
        public CursorFactory getCursorFactory();
        /** The database version. */
        public int getVersion();
        
        
        /**
         * Implementations should open the database, either by importing it
         * into the database folder, or by creating a new one on an external
         * storage device.
         * @param context The context, which is a {@link DatabaseContextWrapper}
         * {@link ContextWrapper} which must be used to be able to call 
         * {@link DatabaseContextWrapper#openOrCreateDatabaseSuper(String, int, CursorFactory, DatabaseErrorHandler)}.
         * @see {@link ContextWrapper#openOrCreateDatabase(String, int, SQLiteDatabase.CursorFactory, DatabaseErrorHandler)}.
         * @return An open database.
         */
        @SuppressLint("NewApi")
        public SQLiteDatabase openOrCreateDatabase(
                DatabaseContextWrapper context, 
                String name, 
                int mode, 
                CursorFactory factory, 
                DatabaseErrorHandler errorHandler);
    }
    
    
    /**
     * A private database configuration storage class.
     */
    private static abstract class ConfigImpl implements Config {
        
        
        
        /**
         * Fixed at construction; the getters below only return these values.
         */
        private final Context mContext;
        private final String mName;
        private final CursorFactory mCursorFactory;
        private final int mVersion;
        
        
        public ConfigImpl(Context context, String name, int version) { 
            
            this(context, name, null, version); 
        }
        
        
        public ConfigImpl(
                Context context, 
                String name, 
                CursorFactory cursorFactory, 
                int version) {
            
            // name and cursorFactory may be null; only context and a version of at least 1 are
            // required.
            if(context == null || version < 1) throw new IllegalArgumentException();
            mContext = context;
            mName = name;
            mCursorFactory = cursorFactory;
            mVersion = version;
        }
        
        @Override
        public Context getContext() { return mContext; }
        @Override
        public String getName() { return mName; }
        @Override
        public CursorFactory getCursorFactory() { return mCursorFactory; }
        @Override
        public int getVersion() { return mVersion; }
    }
    
    
    
    
    /**
     * A default database configuration implementation which is aware of the
     * name, version and cursor factory, but does nothing else.  Use this
     * as a basic implementation where you don't need to import or initialise
     * databases in extra ways.  This just does what 
     * {@link Context#openOrCreateDatabase(String, int, CursorFactory)}
     * does.
     */
    public static class DefaultConfigImpl extends ConfigImpl {
        
        
        /**
         * Constructs an instance.
         * @param context The context.
         * @param name The database name.
         * @param version The version.
         * @see {@link #DefaultConfigImpl(Context, String, CursorFactory, int)}.
         * @throws IllegalArgumentException If the {@code context} {@code == null} or
         * {@code version < 1}.
         */
        protected DefaultConfigImpl(Context context, String name, int version) { 
            
            this(context, name, null, version); 
        }
        
        
        /**
         * Constructs an instance.
         * @param context The context.
         * @param name The database name.
         * @param cursorFactory The cursor factory.
         * @param version The version.
         * @throws IllegalArgumentException If the {@code context} {@code == null} or
         * {@code version < 1}.
         */
        protected DefaultConfigImpl(
                Context context, 
                String name, 
                CursorFactory cursorFactory, 
                int version) {
            
            super(context, name, cursorFactory, version);
            
            // No default database initialisation is required for the basic
            // database configuration.
        }
        
        
        @Override
        @SuppressLint("NewApi")
        public SQLiteDatabase openOrCreateDatabase(
                DatabaseContextWrapper context, 
                String name, 
                int mode, 
                CursorFactory factory, 
                DatabaseErrorHandler errorHandler)
        { 
            // Goes through the super call on the wrapper, because calling openOrCreateDatabase on
            // it would route back into this config and recurse.
            return context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler); 
        }
    }
    
    
    /**
     * A database configuration implementation which can import assets
     * into the app database folder, or create empty databases.
     * <p>
     * If the database already exists in the app database folder, or 
     * {@link #mInitialise} is {@code false}, the database is simply opened
     * (or created blank).  Otherwise it is copied from the asset named
     * {@link #mAssetFileName} (or from split asset files starting with that
     * name), falling back to opening a blank database if no asset could be
     * copied.
     */
    public static class ImportFromAssetsConfigImpl extends ConfigImpl {
        
        
        /** The database initialise from assets flag. */
        public final boolean mInitialise;
        /** The asset name. */
        protected final String mAssetFileName;
        
        
        /**
         * Calls {@link #ImportFromAssetsConfigImpl(Context, String, SQLiteDatabase.CursorFactory, int, boolean, String)}
         * where {@code cursorFactory = null, initialise = true}.
         * @param context The context.
         * @param name The database name or {@code null} for a memory based database.
         * @param version The version.
         * @param assetFileName The asset file name.
         */
        protected ImportFromAssetsConfigImpl(
                Context context, 
                String name, 
                int version,
                String assetFileName) 
        { 
            this(context, name, null, version, true, assetFileName); 
        }
        
        
        /**
         * Calls {@link #ImportFromAssetsConfigImpl(Context, String, SQLiteDatabase.CursorFactory, int, boolean, String)}
         * where {@code cursorFactory = null}.
         * @param context The context.
         * @param name The database name or {@code null} for a memory based database.
         * @param version The version.
         * @param initialise If {@code true}, a database is imported into the database 
         * folder if the database doesn't yet exist.
         * @param assetFileName The asset file name.
         */
        protected ImportFromAssetsConfigImpl(
                Context context, 
                String name, 
                int version,
                boolean initialise,
                String assetFileName) 
        { 
            this(context, name, null, version, initialise, assetFileName); 
        }
        
        
        /**
         * Constructs an instance.
         * @param context The context.
         * @param name The database name or {@code null} for a memory based database.
         * @param cursorFactory The cursor factory.
         * @param version The version.
         * @param initialise If {@code true}, a database is imported into the database 
         * folder if the database doesn't yet exist.
         * @param assetFileName The asset file name.
         * @throws IllegalArgumentException If the {@code context} {@code == null},
         * {@code version < 1} 
         * or {@code assetFileName == null}.
         */
        protected ImportFromAssetsConfigImpl(
                Context context, 
                String name, 
                CursorFactory cursorFactory, 
                int version,
                boolean initialise,
                String assetFileName)
        { 
            super(context, name, cursorFactory, version);
            if(assetFileName == null) throw new IllegalArgumentException();
            mAssetFileName = assetFileName;
            mInitialise = initialise;
        }
        
        
        /**
         * Returns the filename of the asset being imported, semantics of which
         * follow {@link #ImportFromAssetsConfigImpl(Context, String, CursorFactory, int, boolean, String)}.
         * @return The asset file name.
         */
        public String getAssetFileName() { return mAssetFileName; }
        

        @SuppressLint("NewApi")
        @Override
        public SQLiteDatabase openOrCreateDatabase(
                DatabaseContextWrapper context, 
                String name, 
                int mode, 
                CursorFactory factory, 
                DatabaseErrorHandler errorHandler) 
        {
            //Open if it exists or if not initialising, otherwise copy from assets.
            boolean isExist = getContext().getDatabasePath(name).exists();
            // An existing file is never overwritten; the asset is only used the first time the
            // database is created.
            if(isExist || !mInitialise) 
                //TODO: if !isExists and !initialise then log "not initialised".
                return context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
            // Returns null when neither a single nor a split asset could be copied.
            SQLiteDatabase db = JSASQLiteOpenHelperUtil.copyDatabaseAsset(context, this, name, mode, factory, errorHandler);
            // Stamping the version on the copied database keeps the helper from treating the
            // imported file as version 0 and running creation or upgrade on it.
            if(db != null) db.setVersion(getVersion());
            // If the copy failed, a blank database is opened so the caller still receives a
            // database.
            return (db == null)? 
                context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler) : 
                db;
        }
        
    }
    
    
    /**
     * A database configuration implementation which can create 
     * databases in external storage locations like the external disk, 
     * using file paths instead of database names.
     * <p>
     * Configuration this database which is not on the app disk means data can
     * become corrupt if the USB disk is in use when it is disconnected.
     */
    public static class ExternalStorageConfigImpl extends ConfigImpl {
        
        
        /**
         * Calls {@link #ExternalStorageConfigImpl(Context, SQLiteDatabase.CursorFactory, int, File)}
         * where {@code cursorFactory = null, file = new File(path)}.
         * @param context The context.
         * @param version The version.
         * @param path The path of the file location.
         */
        protected ExternalStorageConfigImpl(
                Context context, 
                int version,
                String path) 
        { 
            this(context, null, version, new File(path)); 
        }
        
        
        /**
         * Calls {@link #ExternalStorageConfigImpl(Context, SQLiteDatabase.CursorFactory, int, File)}
         * where {@code file = new File(path)}.
         * @param context The context.
         * @param cursorFactory The cursor factory.
         * @param version The version.
         * @param path The path of the file location.
         */
        protected ExternalStorageConfigImpl(
                Context context,
                CursorFactory cursorFactory, 
                int version,
                String path) 
        { 
            this(context, cursorFactory, version, new File(path)); 
        }
        
        
        /**
         * Calls {@link #ExternalStorageConfigImpl(Context, SQLiteDatabase.CursorFactory, int, File)}
         * where {@code cursorFactory = null}.
         * @param context The context.
         * @param version The version.
         * @param file The file on the external storage.  The file path
         * is this database's name.
         */
        protected ExternalStorageConfigImpl(
                Context context, 
                int version,
                File file)
        { 
            this(context, null, version, file); 
        }
        
        
        /**
         * Constructs an instance.
         * @param context The context.
         * @param cursorFactory The cursor factory.
         * @param version The version.
         * @param file The file on the external storage.  The file path
         * is this database's name.
         */
        protected ExternalStorageConfigImpl(
                Context context, 
                CursorFactory cursorFactory, 
                int version,
                File file) 
        { 
            // The file path stands in as the database name.
            super(context, file.toString(), cursorFactory, version); 
        }
        
        

        @SuppressLint("NewApi")
        @Override
        public SQLiteDatabase openOrCreateDatabase(
                DatabaseContextWrapper context, 
                String name,
                int mode, 
                CursorFactory factory, 
                DatabaseErrorHandler errorHandler) 
        {
            //TODO: this might be wrong - might need to use the path database,
            //and compare it by file names... 
            
            //Open the database.
            SQLiteDatabase db = (JSADeviceUtil.isHoneycomb())? 
                getContext().openOrCreateDatabase(name, mode, factory, errorHandler) :
                getContext().openOrCreateDatabase(name, mode, factory);
                
            // Sets the version on this first handle before the database is opened again below.
            if(db != null) db.setVersion(getVersion());
            
            //Open the database as is done by the non config mechanisms.
            return context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
        }
    }
    
    
    /**
     * The {@link ContextWrapper} which must encapsulate the {@link Context} 
     * which is passed to the {@link android.database.sqlite.SQLiteOpenHelper SQLiteOpenHelper}.
     */
    public static class DatabaseContextWrapper extends ContextWrapper {
        
        
        protected final Config mConfig;
        
        
        /**
         * Constructs an instance.
         * @param config The configuration to create the database from.
         */
        public DatabaseContextWrapper(Config config) { 
            
            // Reads config's context, so a null config throws NullPointerException here.
            super(config.getContext()); 
            mConfig = config; 
        }
        
        
        /**
         * If Android>=11 calls 
         * {@link android.content.ContextWrapper#openOrCreateDatabase(String, int, SQLiteDatabase.CursorFactory, DatabaseErrorHandler)}
         * otherwise calls 
         * {@link android.content.ContextWrapper#openOrCreateDatabase(String, int, CursorFactory)}.
         * @param name The name of the database file; can be {@code null} to create an in-memory database.
         * @param mode Additional options: currently only 
         * {@link android.database.sqlite.SQLiteDatabase#NO_LOCALIZED_COLLATORS} 
         * and 
         * {@link android.database.sqlite.SQLiteDatabase#CREATE_IF_NECESSARY} 
         * are supported.
         * @param factory An optional factory class that is called to instantiate a cursor 
         * when query is called.
         * @param errorHandler the {@link DatabaseErrorHandler} to be used when sqlite 
         * corruption is detected, or {@code null} to use default error handler.
         * Ignored below Android 11.
         * @return The opened database.
         */
        @SuppressLint("NewApi")
        public SQLiteDatabase openOrCreateDatabaseSuper(
                String name, 
                int mode,
                CursorFactory factory, 
                DatabaseErrorHandler errorHandler)
        { 
            // Only the four-argument super method takes an error handler, so on older platforms
            // errorHandler is dropped.
            return (JSADeviceUtil.isHoneycomb())? 
                super.openOrCreateDatabase(name, mode, factory, errorHandler) :
                super.openOrCreateDatabase(name, mode, factory);
        }
        
        
        @SuppressLint("NewApi")
        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, CursorFactory factory) { 
            
            // Both overloads go through the config, so every open passes through
            // Config.openOrCreateDatabase.
            return openOrCreateDatabase(name, mode, factory, null);
        }
        
        
        @SuppressLint("NewApi")
        @Override
        public SQLiteDatabase openOrCreateDatabase(
                String name, 
                int mode,
                CursorFactory factory, 
                DatabaseErrorHandler errorHandler) 
        {
            return mConfig.openOrCreateDatabase(this, name, mode, factory, errorHandler);
        }
    }
    
    
    /**
     * Creates a database from the asset named by the configuration's asset
     * file name (or {@code name} if none is set).  If that asset is not
     * found, {@link #copySplitDatabaseAsset(DatabaseContextWrapper, ImportFromAssetsConfigImpl, String, int, CursorFactory, DatabaseErrorHandler)}
     * is tried instead.
     * @param context The {@link DatabaseContextWrapper}, required later when
     * an {@link SQLiteDatabase} is opened using 
     * {@link DatabaseContextWrapper#openOrCreateDatabaseSuper(String, int, CursorFactory, DatabaseErrorHandler)}.
     * @param config The configuration.
     * @param name The database file name.
     * @param mode Additional options: currently only 
     * {@link android.database.sqlite.SQLiteDatabase#NO_LOCALIZED_COLLATORS} 
     * and 
     * {@link android.database.sqlite.SQLiteDatabase#CREATE_IF_NECESSARY} 
     * are supported.
     * @param factory An optional factory class that is called to instantiate a cursor 
     * when query is called.
     * @param errorHandler the {@link DatabaseErrorHandler} to be used when sqlite corruption
     * is detected, or {@code null} to use default error handler.
     * @return The database copied from assets, or {@code null} if it couldn't be copied.  
     * @see {@link ContextWrapper#openOrCreateDatabase(String, int, SQLiteDatabase.CursorFactory, DatabaseErrorHandler)}.
     */
    @SuppressLint("NewApi")
    public static SQLiteDatabase copyDatabaseAsset(
            DatabaseContextWrapper context,
            ImportFromAssetsConfigImpl config,
            String name, 
            int mode,
            CursorFactory factory, 
            DatabaseErrorHandler errorHandler) 
    {
    
        // Copy the database into the database directory.
        try {
            
            InputStream input = null;
            String filePath;
            String assetFileName;
            // mAssetFileName is never null for configs built through the constructors shown, so
            // name is only a fallback.
            assetFileName = (config.mAssetFileName != null)? 
                    config.mAssetFileName : 
                    name;
            try {
                // A missing asset throws FileNotFoundException, which hands the work to the
                // split-asset copy.
                input = config.getContext().getAssets().open(assetFileName, AssetManager.ACCESS_RANDOM);
                if(input == null) throw new FileNotFoundException();
            } catch(FileNotFoundException e) {
                
                // The single-asset stream was not opened, so there is nothing to close before
                // falling back.
                return copySplitDatabaseAsset(context, config, name, mode, factory, errorHandler);
            }

            //TODO: create folders if needed (could possibly use android to
            //copy database file).
            
            //Create an empty database so that the database file exists.
            SQLiteDatabase db = context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
            // Closed so the file is not held open while its contents are overwritten.
            db.close();
            
            //Replace that database with one copied from assets.
            filePath = config.getContext().getDatabasePath(name).getPath();
            // The asset bytes replace the blank file at the platform's database path for name.
            JSAFileUtil.copyFile(input, filePath);
            
            //Reopen with replaced database.
            return context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
            
        } catch (IOException e) { 
            // An IOException is logged and null returned, letting the caller fall back to a blank
            // database.
            JSALogUtil.e("error copying database asset", e, JSASQLiteOpenHelper.class); 
        } 
        return null;
    }
    
    
    
    
    /**
     * Copies a database which is split across multiple asset files into the app
     * database file.  This only joins the database pages, it doesn't 
     * zip or unzip anything.
     * <p>
     * The assets are looked for in the asset directory matching the working
     * directory of {@code name}.  The split files must start with the asset
     * file name and are joined in lexicographical order. For 
     * example, a database file called {@code sample.db} would have split
     * files {@code sample.db001, sample.db002,...}.
     * @param context The {@link DatabaseContextWrapper}.
     * @param config The configuration.
     * @param name The database file name.
     * @param mode The database open mode.
     * @param factory An optional cursor factory.
     * @param errorHandler An optional {@link DatabaseErrorHandler}.
     * @return The database copied from assets, or {@code null} if no split
     * assets were found or they couldn't be copied.
     */
    @SuppressLint("NewApi")
    public static SQLiteDatabase copySplitDatabaseAsset(
            DatabaseContextWrapper context,
            ImportFromAssetsConfigImpl config,
            String name,
            int mode,
            CursorFactory factory, 
            DatabaseErrorHandler errorHandler) 
    {
        
        // Copy the database into the database directory.
        try {
        
            // Get the assets which match this name.
            String workingPath = JSAFileUtil.resolveWorkingDirectory(name);
            String assetFileName = (config.mAssetFileName != null)? 
                    config.mAssetFileName : 
                    name;
            // A null working directory lists the asset root.
            String[] assetPath = config.getContext().getAssets().list((workingPath == null)? "" : workingPath);
            final String filename = assetFileName;
            // The prefix match also accepts the unsplit name and any longer name sharing the
            // prefix, e.g. "sample.db" and "sample.db.bak" alongside "sample.db001".
            List<String> fileList = JSAArrayUtil.filter(assetPath, new JSAArrayUtil.FilterFunction<String>() {
                @Override
                public boolean filter(String value) { return value.startsWith(filename); }
            });
            // No matching parts gives null, which callers treat as a failed import.
            if(fileList.size() == 0) return null;
            // Lexicographic sort sets the join order, so part suffixes must have equal width:
            // "db10" sorts before "db2".
            Collections.sort(fileList);
            
            //Create an empty database in the app working directory.
            SQLiteDatabase db2 = context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
            // Closed so the file is not held open while the joined parts overwrite it.
            db2.close();
            
            //Get the existing database filename.
            String filePath = config.getContext().getDatabasePath(name).getPath();
            
            // Copy the asset into the database file.
            JSAFileUtil.copySplitAssetFile(config.getContext(), JSAArrayUtil.toArray(fileList, String.class), filePath);
        
            //Open that filled up database.
            return context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler); 
        
        } catch (IOException e) { 
            // Logged and null returned, the same as for a failed single-asset copy.
            JSALogUtil.e("error copying split database asset", e, JSASQLiteOpenHelper.class); 
        }
        
        return null;
    }
}
