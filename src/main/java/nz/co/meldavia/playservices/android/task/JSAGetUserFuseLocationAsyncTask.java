/*
 * Runs the blocking location job on a handler thread and passes its single result to a
 * Location-typed onPostExecute for subclasses.
 */
package nz.co.meldavia.playservices.android.task;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJobMultiAsyncTask;
import nz.co.meldavia.playservices.android.background.job.JSAGetUserFuseLocationJob;

public abstract class JSAGetUserFuseLocationAsyncTask extends JSABackgroundJobMultiAsyncTask {

    public JSAGetUserFuseLocationAsyncTask(Context context) {
        this(context, null);
    }

    public JSAGetUserFuseLocationAsyncTask(Context context, Bundle bundle) {
        // The blocking SynchronousJob is paired with ThreadType.HANDLER_THREAD; a null bundle
        // leaves the job's default priority and mode.
        super(new JSAGetUserFuseLocationJob.SynchronousJob(), context, bundle, ThreadType.HANDLER_THREAD);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void onPostExecute(List<Object> objects) {
        super.onPostExecute(objects);

        // The first result is the job's Location; a null or empty list maps to null, as does a
        // search that found nothing.
        Location location = (objects == null || objects.size() == 0) ? null : (Location)objects.get(0);
        onPostExecute(location);
    }

    protected abstract void onPostExecute(@Nullable Location location);
}
