/*
 * Scales a bitmap passed in through a Bundle so that its height matches the tour cover image
 * height resource while keeping its aspect ratio. Callers build the Bundle with buildBundle, and
 * execute reads the bitmap back under the same key; handleException reports the error and returns
 * null.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.R;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTLoadTourStopImageJob extends JSABackgroundJob.SimpleBackgroundJob<Bitmap>
{
    private static final String BITMAP_EXTRA = "bitmap_extra";

    /**
     * Holds the last scaled bitmap, the same object execute returns.
     */
    private Bitmap mResult;

    public static Bundle buildBundle(Bitmap bitmap)
    {
        Bundle extras = new Bundle();
        extras.putParcelable(BITMAP_EXTRA, bitmap);
        return extras;
    }

    @Override
    public Bitmap execute(Context aContext, Bundle extras, Handler handler, JSAStoppableProcess process) throws Exception
    {
        Bitmap bitmap = extras.getParcelable(BITMAP_EXTRA);

        // scale the bitmap to the cover image height, keeping its aspect ratio.
        float aspectRatio = bitmap.getWidth() /
                (float) bitmap.getHeight();
        // getDimension converts the resource to pixels for the current screen density, and the
        // cast drops any fraction.
        int height = (int) aContext.getResources().getDimension(R.dimen.tour_coverimageview_height);
        // Example: a 400x300 bitmap has a ratio of 1.333; with a height of 200 px the width
        // becomes 266 after truncation.
        int width = (int) (height * aspectRatio);

        mResult = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return mResult;
    }

    @Override
    public Bitmap handleException(Context aContext, Bundle extras, Exception exception, Handler handler, JSAStoppableProcess process)
    {
        MYTRaygunUtil.sendException(exception);
        return null;
    }
}
