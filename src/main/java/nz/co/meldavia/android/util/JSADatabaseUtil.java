package nz.co.meldavia.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database file and cursor helpers.
 */
public abstract class JSADatabaseUtil {

    /**
     * Closes the cursor on a new thread, so a close that has to wait for the database does not
     * block the caller (e.g. the UI thread).
     */
    public static void closeCursorOnNewThread(final Cursor cursor) {
        if (cursor == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                cursor.close();
            }
        }, "JSADatabaseUtil [close cursor]").start();
    }

    /**
     * Copies every file of the application's databases (journals included) into the folder,
     * under the same names; existing copies are overwritten.
     *
     * @return the copies
     */
    public static List<File> copyDatabaseFiles(Context context, File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create folder " + folder);
        }
        List<File> copies = new ArrayList<File>();
        for (String name : context.databaseList()) {
            File database = context.getDatabasePath(name);
            if (!database.isFile()) {
                continue;
            }
            File copy = new File(folder, name);
            JSAFileUtil.copyFile(database, copy);
            copies.add(copy);
        }
        return copies;
    }

    /**
     * Copies the databases to the app's own cache folder on external storage and offers them to an
     * email app as attachments.
     *
     * @return false (after logging) if copying fails or no app takes the email
     */
    public static boolean emailDatabase(Activity activity) {
        try {
            File tempFolder = new File(activity.getExternalCacheDir(), "databases");
            ArrayList<Uri> attachments = new ArrayList<Uri>();
            for (File copy : copyDatabaseFiles(activity, tempFolder)) {
                attachments.add(Uri.fromFile(copy));
            }
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("*/*");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getPackageName() + " databases");
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            activity.startActivity(Intent.createChooser(emailIntent, "send email"));
            return true;
        } catch (Exception e) {
            JSALogUtil.e("error emailing databases", e, JSADatabaseUtil.class);
            return false;
        }
    }

}
