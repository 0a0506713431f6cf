/*
 * Cleans up storage left by an older install: the old app assets folder, the legacy tour storage
 * folder, the files in the cache directory, and two old database files. Each step has its own try
 * block, so a failure in one does not stop the later ones, and any caught failure sets the result
 * to false. execute returns true only if every step finishes without a caught exception.
 * handleException returns false for anything that escapes.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.IOException;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTUpgradeFromOldAppJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    @Override
    public Boolean execute(Context context, Bundle extras, Handler uiHandler, JSAStoppableProcess stopper) throws Exception {
        // debugging
        if (MYTApplication.isDebugging())
            JSALogUtil.currentMethod();

        // holder for return status
        boolean shouldContinue = true;

        // delete old app files
        try {
            // delete old app assets folder
            File appAssetsFolder = MYTFileUtil.getAppAssetsStorageFolder();
            if (appAssetsFolder.exists())
                JSAFileUtil.deleteFileOrDirectory(appAssetsFolder);

            // debugging
            if (MYTApplication.isDebugging())
                JSALogUtil.currentMethod("deleted app assets folder");
        } catch (IOException e) {
            e.printStackTrace();
            shouldContinue = false;
        }

        // The first two blocks catch only IOException; any other exception leaves execute and goes
        // to handleException.
        try {
            // delete the legacy tour storage folder
            File tourAssetsFolder = MYTFileUtil.getTourStorageFolderLegacy();
            if (tourAssetsFolder.exists())
                JSAFileUtil.deleteFileOrDirectory(tourAssetsFolder);

            // debugging
            if (MYTApplication.isDebugging())
                JSALogUtil.currentMethod("deleted tour files folder");
        } catch (IOException e) {
            e.printStackTrace();
            // This always yields false, the same as the plain assignment in the first block.
            shouldContinue = shouldContinue && false;
        }

        try {
            // delete old cached app images
            // deletes all files from cache directory
            File cacheDirectory = MYTApplication.getContext().getCacheDir();
            if (cacheDirectory != null) {
                // listFiles returns null if the directory cannot be read; files.length then
                // throws, and the catch below turns that into a false result.
                File[] files = cacheDirectory.listFiles();
                int deleted = 0;
                for (int i = 0; i < files.length; i++) {
                    // File.delete removes only files and empty directories, so non-empty
                    // subfolders stay and are not counted.
                    if (files[i].delete())
                        deleted++;
                }

                // debugging
                if (MYTApplication.isDebugging())
                    JSALogUtil.currentMethod("deleted " + deleted + " cached images");
            }
        } catch (Exception e) {
            e.printStackTrace();
            shouldContinue = shouldContinue && false;
        }

        // delete old sqlite database files
        try {
            String[] dbFileNames = {"null.db", "null.db-journal"};
            for (String dbFileName : dbFileNames) {
                // get database file path so that we can delete it
                File dbFilePath = MYTApplication.getContext().getDatabasePath(dbFileName);
                // A delete that returns false is only logged; it does not change the job's result.
                if ((dbFilePath != null) && (dbFilePath.exists())) {
                    boolean deleted = dbFilePath.delete();

                    // debugging
                    if (MYTApplication.isDebugging())
                        JSALogUtil.currentMethod("deleted old database file: " + dbFileName + " ? " + deleted);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            shouldContinue = shouldContinue && false;
        }

        return shouldContinue;
    }

    @Override
    public Boolean handleException(Context context, Bundle bundle, Exception error, Handler handler, JSAStoppableProcess stopper) {
        error.printStackTrace();
        MYTRaygunUtil.sendException(error);
        return false;
    }

}
