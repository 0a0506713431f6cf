/*
 * Copies an image from a content URI into a local file and loads it back, bounded when limits are
 * given. It then rotates the image upright using the MediaStore orientation and rewrites the file
 * as a JPEG. The instance execute unpacks the bundle from buildBundle and hands off to the static
 * execute, which can also be called directly. The Boolean result is true only when the file
 * exists, the bitmap loaded and rotated, and compression succeeded. Thrown errors reach
 * handleException, which reports them and returns false.
 */
package com.alsanix.android.local.job;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileOutputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTImportImageJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    private static final String EXTRA_SOURCE_URI    = "extra_source_uri";
    private static final String EXTRA_TARGET_FILE   = "extra_target_file";
    private static final String EXTRA_MAX_WIDTH     = "extra_max_width";
    private static final String EXTRA_MAX_HEIGHT    = "extra_max_height";
    private static final String EXTRA_POWER_OF_TWO  = "extra_power_of_two";

    // ==============================================================================================================================
    // Static Methods
    // ==============================================================================================================================
    public static Bundle buildBundle(Uri sourceUri, String targetFile, int maxWidth, int maxHeight, boolean powerOfTwo)
    {
        Bundle result = new Bundle();

        result.putParcelable(EXTRA_SOURCE_URI, sourceUri);
        result.putString(EXTRA_TARGET_FILE, targetFile);
        result.putInt(EXTRA_MAX_WIDTH, maxWidth);
        result.putInt(EXTRA_MAX_HEIGHT, maxHeight);
        result.putBoolean(EXTRA_POWER_OF_TWO, powerOfTwo);

        return result;
    }

    // ==============================================================================================================================
    // Constructors
    // ==============================================================================================================================
    public MYTImportImageJob() {}

    // ==============================================================================================================================
    // Overridden Methods
    // ==============================================================================================================================
    @Override
    public Boolean execute(Context context, Bundle extras, Handler handler, JSAStoppableProcess jsaStoppableProcess) throws Exception
    {
        Uri sourceUri       = extras.getParcelable(EXTRA_SOURCE_URI);
        String targetFile   = extras.getString(EXTRA_TARGET_FILE);
        int maxWidth        = extras.getInt(EXTRA_MAX_WIDTH);
        int maxHeight       = extras.getInt(EXTRA_MAX_HEIGHT);
        boolean powerOfTwo  = extras.getBoolean(EXTRA_POWER_OF_TWO);

        return execute(sourceUri, targetFile, maxWidth, maxHeight, powerOfTwo);
    }

    @Override
    public Boolean handleException(Context context, Bundle bundle, Exception e, Handler handler, JSAStoppableProcess jsaStoppableProcess)
    {
        e.printStackTrace();
        MYTRaygunUtil.sendException(e);
        return false;
    }

    // ==============================================================================================================================
    // Static Methods
    // ==============================================================================================================================
    public static Boolean execute(Uri sourceUri, String targetFile, int maxWidth, int maxHeight, boolean powerOfTwo) throws Exception
    {

        // The static path has no context parameter, so it takes one from MYTApplication.
        final Context context = MYTApplication.getContext();

        /* Check whether the target file already exists - if it does it isn't copied again */
        final File targetFileObj        = new File(targetFile);
        // This is recorded before the copy so the MediaStore step below can tell a fresh copy from
        // a file that was already there. An existing file is not copied again, but it is still
        // reloaded, rotated and rewritten.
        final boolean fileExistsAtStart = targetFileObj.exists();

        // Copy file to local storage (if it hasn't already been done)
        if (!fileExistsAtStart)
        {
            JSAFileUtil.copyFile(context.getContentResolver().openInputStream(sourceUri), targetFile);
        }

        // Check the target file is present now
        boolean couldLoadTargetFile = targetFileObj.exists();
        final Bitmap bitmap;

        // Bounded loading is used only when both limits are positive. For example, 1024 by 0 falls
        // back to the single-argument overload below.
        if (maxWidth > 0 && maxHeight > 0)
        {
            bitmap = JSAImageUtil.loadImageFile(targetFileObj, maxWidth, maxHeight, powerOfTwo);
        }
        else
        {
            bitmap = JSAImageUtil.loadImageFile(targetFileObj, 1);
        }

        // Each check is folded into one flag with &=, so any single failure makes the result false
        // without stopping the later steps.
        couldLoadTargetFile &= bitmap != null;

        // This throws IllegalArgumentException for a URI that is not a content URI, which ends the
        // job with false through handleException.
        final int orientation = resolveCameraImageOrientation(context, sourceUri);

        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod("MYTImportImageJob - orientation - " + orientation);
        }

        // The MediaStore orientation is in degrees, so 90 gives a quarter turn. A value of 0 keeps
        // the loaded bitmap as it is.
        final Bitmap orientedBitmap = orientation != 0 ? JSABitmapUtil.rotateBitmap(bitmap, orientation) : bitmap;

        couldLoadTargetFile &= orientedBitmap != null;

        // Opening this stream replaces the file on disk with the processed JPEG. The finally block
        // closes the stream even if compress throws.
        final FileOutputStream fileOutputStream = new FileOutputStream(targetFileObj);

        try
        {
            // &= always evaluates its right side, so compress runs even when an earlier check has
            // already made the flag false.
            couldLoadTargetFile &= orientedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
        }
        finally
        {
            fileOutputStream.close();
        }

        if (orientation != 0)
        {
            // The pixels are now upright, so the EXIF tag is set to 0 to stop viewers from
            // rotating the image a second time.
            JSAImageUtil.setExifTag(targetFileObj, ExifInterface.TAG_ORIENTATION, "0");

            /* If the image already existed let's update the MediaStore so that it shows the new orientation!  (otherwise let's not
             * bother) */
            if (fileExistsAtStart)
            {
                if (MYTApplication.isDebugging())
                {
                    JSALogUtil.currentMethod("MYTImportImageJob - updating media store (orientation)");
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.ORIENTATION, 0);
                // Only a file that existed at the start gets this write. It sets the source row's
                // orientation to 0 and notifies observers of that URI.
                context.getContentResolver().update(sourceUri, values, null, null);
                context.getContentResolver().notifyChange(sourceUri, null);
            }

        }

        return couldLoadTargetFile;
    }

    /**
     * Reads the ORIENTATION column of the MediaStore row behind a content URI. It returns 0 when
     * the query yields no row, and any error while querying is rethrown as a RuntimeException.
     */
    public static int resolveCameraImageOrientation(Context context, Uri imageUri)
    {
        // The lookup goes through the ContentResolver, so a null URI, a URI with no scheme, or any
        // other scheme throws IllegalArgumentException.
        if (imageUri == null || imageUri.getScheme() == null || !ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme()))
        {
            throw new IllegalArgumentException();
        }

        Cursor cursor = null;

        try
        {
            final String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
            cursor = context.getContentResolver().query(imageUri, orientationColumn, null, null, null);
            if (cursor.moveToFirst())
            {
                final int col = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                return cursor.getInt(col);
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException("couldn't initialize media store cursor!");
        }
        finally
        {
            // The cursor is closed on every exit, including the return from inside the try.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return 0;
    }
}
