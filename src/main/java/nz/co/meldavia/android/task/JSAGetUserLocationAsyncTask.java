/*
 * Runs a synchronous job through the multi-result background base task on a handler thread, then
 * hands subclasses one Location in place of the raw result list.
 */
package nz.co.meldavia.android.task;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJobMultiAsyncTask;
import nz.co.meldavia.android.background.job.JSAGetUserLocationJob;

public abstract class JSAGetUserLocationAsyncTask extends JSABackgroundJobMultiAsyncTask {

    public JSAGetUserLocationAsyncTask(Context context) {
        this(context, null);
    }

    public JSAGetUserLocationAsyncTask(Context context, Bundle parameters) {
        super(new JSAGetUserLocationJob.SynchronousJob(), context, parameters, ThreadType.HANDLER_THREAD);
    }

    @Override
    protected final void onPostExecute(List<Object> asyncTaskResult) {
        super.onPostExecute(asyncTaskResult);
        // A null or empty result list becomes null; otherwise only element 0 is used, cast to
        // Location.
        onPostExecute((asyncTaskResult == null || asyncTaskResult.size() == 0)
                ? null
                : (Location) asyncTaskResult.get(0));
    }

    protected abstract void onPostExecute(Location result);

}
