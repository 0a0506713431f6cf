/*
 * Base for background jobs that save their output in the app's internal files directory, under a
 * name from getFileName.
 */
package com.alsanix.android.server.job;

import android.content.Context;

import java.io.File;

import nz.co.meldavia.android.background.JSABackgroundJob;

abstract class MYTBaseServerJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T> {
    File getOutputFile(final Context context) {
        return new File(context.getFilesDir(), getFileName());
    }

    abstract String getFileName();
}
