package com.alsanix.android.service;

import android.content.Intent;

import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.job.MYTDeleteToursJob;
import com.alsanix.android.server.job.MYTDownloadTourFileJob;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.os.JSADirectedAsyncTask;
import nz.co.meldavia.android.service.JSASingleThreadedService;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import static com.alsanix.android.core.MYTApplication.getApplicationModel;
import static com.alsanix.android.core.MYTApplication.isDebugging;

/**
 * A service for downloading a Tour.
 *
 */
public class MYTDownloadToursService extends JSASingleThreadedService
{
  /**
   * Key for the tour's version group id; onHandleIntent reads it with a default of -1 when the
   * extra is absent.
   */
  public static final String TOUR_VERSION_GROUP_ID_EXTRA = "tourid_extra";
  public static final String ACTION_EXTRA = "action_extra";

  /**
   * Head of the queue is the tour being downloaded while mDownloadAsyncTask is non-null; entries
   * are unique by mVersionGroupID.
   */
  private LinkedList<MYTTour> mQueue = new LinkedList<>();
  /**
   * Non-null only while a download runs; downloadIfRequired starts a new task only when this is
   * null, so at most one download runs at a time.
   */
  private DownloadAsyncTask mDownloadAsyncTask;

  public enum Action
  {
    DOWNLOAD,
    CANCEL
  }

  public MYTDownloadToursService()
  {
    super("DownloadTourService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (isDebugging())
    {
      JSALogUtil.currentMethod();
    }
    // A missing id becomes -1, which goes to getTour like any other id; a null result is reported
    // below.
    int tourId = intent.getIntExtra(TOUR_VERSION_GROUP_ID_EXTRA, -1);
    // Any action other than CANCEL, including a missing extra (null), is treated as a download
    // request.
    Action action = (Action) intent.getSerializableExtra(ACTION_EXTRA);
    MYTTour tour = getApplicationModel().getTour(tourId);

    // An unknown tour is reported with the requested id and the model's tour count, then the
    // intent is dropped.
    if (tour == null) // this really shouldn't happen
    {
      NullPointerException exception = new NullPointerException();
      List<String> customInfo = new ArrayList<>();
      customInfo.add("Tour version_group_id : " + tourId);
      List<MYTTour> modelTours = getApplicationModel().getTours();
      String toursText = "Tours on model : " + (modelTours == null ? null : modelTours.size());
      customInfo.add(toursText);
      MYTRaygunUtil.sendException(exception, customInfo);
      return;
    }

    if (action == Action.CANCEL)
    {
      cancel(tour);
    }
    else
    {
      addToQueue(tour);
    }
  }

  /**
   * Adds {@link MYTTour} to queue if it isn't in there already.
   * @param tour tour to add
   */
  private void addToQueue(MYTTour tour)
  {
    if (isDebugging())
    {
      JSALogUtil.currentMethod(tour);
    }

    // TODO [Polish] why not use a map of objects instead???!?!?!
    synchronized (mQueue)
    {
      for (MYTTour tourInQueue : mQueue)
      {
        // Duplicates are detected by version group id, not object identity, so a second request for
        // the same tour is ignored.
        if (tourInQueue.mVersionGroupID == tour.mVersionGroupID)
        {
          // Tour already in queue.
          if (isDebugging())
          {
            JSALogUtil.currentMethod("Tour already in download queue");
          }
          return;
        }
      }

      // Put in queue.
      mQueue.add(tour);
    }

    if (isDebugging())
    {
      JSALogUtil.currentMethod("Queue size: " + mQueue.size());
    }

    // The tour is flagged and the model notified before the download starts, so listeners see the
    // pending state at once.
    tour.setInitialisingDownload(true);
    getApplicationModel().tourUpdated(tour);

    // Download if not already downloading.
    downloadIfRequired();
  }

  /**
   * Downloads the the next {@link MYTTour} in the queue, if we're not already downloading.
   */
  private void downloadIfRequired()
  {
    if (isDebugging())
    {
      JSALogUtil.currentMethod();
    }
    // If we're not waiting for a download to finish, and there's something in the queue.
    if (mDownloadAsyncTask == null && mQueue.peek() != null)
    {
      if (isDebugging())
      {
        JSALogUtil.i("download asynctask started..");
      }
      // Download.
      mDownloadAsyncTask = new DownloadAsyncTask(mQueue.peek());
      mDownloadAsyncTask.execute();
    }
  }

  /**
   * Cancels downloading the {@link MYTTour} if it's already in the queue and/or currently downloading.
   * @param tour tour to cancel
   */
  private void cancel(MYTTour tour)
  {
    if (isDebugging())
    {
      JSALogUtil.currentMethod(tour);
    }
    if (isDebugging())
    {
      JSALogUtil.currentMethod("mQueue.isEmpty(): " + mQueue.isEmpty());
    }
    // If this tour is currently downloading, cancel download.
    if (!mQueue.isEmpty() && mQueue.peek().mVersionGroupID == tour.mVersionGroupID)
    {
      // Cancel current download.
      if (mDownloadAsyncTask != null)
      {
        // The task reports isCancelled() through isStopped(), which is passed to the file job so
        // the job can stop early.
        mDownloadAsyncTask.cancel(true);
        // Cleared before downloadIfRequired below so the next queued tour can start.
        mDownloadAsyncTask = null;

        tour.setInitialisingDownload(false);
        tour.setDownloading(false);
        getApplicationModel().tourUpdated(tour);

        // Remove from queue.
        synchronized (mQueue)
        {
          mQueue.poll();
        }
      }
    }
    else // Tour a different download that is just sitting in the queue.
    {
      tour.setInitialisingDownload(false);
      tour.setDownloading(false);
      getApplicationModel().tourUpdated(tour);

      // Remove from queue.
      synchronized (mQueue)
      {
        mQueue.remove(tour);
      }
    }

    // Download next download in queue if required.
    downloadIfRequired();
  }

  /**
   * AsyncTask for downloading tours.
   */
  private class DownloadAsyncTask extends JSADirectedAsyncTask<Void, Void, Boolean> implements JSAStoppableProcess
  {
    private final MYTTour mTour;

    private DownloadAsyncTask(MYTTour tour)
    {
      mTour = tour;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
      if (isDebugging())
      {
        JSALogUtil.currentMethod();
      }

      // An already-downloaded tour has its content deleted first so the new version replaces it.
      if (mTour.isDownloaded())
      {
        // Need to delete tour content before we attempt to download a newer version.
        ArrayList<MYTTour> tours = new ArrayList<>(1);
        tours.add(mTour);

        Boolean deleteSuccess = MYTDeleteToursJob.execute(tours, true);
        if (isDebugging())
        {
          JSALogUtil.currentMethod("delete job : " + deleteSuccess);
        }
        // Re-flags every queued tour as initialising after the delete job.
        updateModelState();
      }

      Boolean downloadSuccess = MYTDownloadTourFileJob.execute(mTour, this);
      if (isDebugging())
      {
        JSALogUtil.currentMethod("download job : " + downloadSuccess);
      }
      return downloadSuccess;
    }

    @Override
    protected void onPostExecute(Boolean downloadSuccessful)
    {
      super.onPostExecute(downloadSuccessful);
      if (isDebugging())
      {
        JSALogUtil.currentMethod();
      }

      // Removes the finished tour, which is the head the task was built with, then clears the task
      // so the next can start.
      synchronized (mQueue)
      {
        mQueue.poll();
      }
      mDownloadAsyncTask = null;
      updateModelState();
      // Unboxes the result, so a null from the download job would throw here.
      if (downloadSuccessful)
      {
        JSABroadcastSender.sendBroadcast(getApplicationContext(), "event_downloaded_tour");
      }
      downloadIfRequired();
    }

    @Override
    public boolean isStopped()
    {
      return isCancelled();
    }

    /**
     * Updates mModel tour state and informs listeners.
     */
    private void updateModelState()
    {
      if (isDebugging())
      {
        JSALogUtil.currentMethod();
      }
      // The model's copy of each queued tour is updated, not the queued object; a null model tour
      // would throw.
      List<MYTTour> queuedTours;
      synchronized (mQueue)
      {
        queuedTours = new ArrayList<>(mQueue);
      }
      for (MYTTour tour : queuedTours)
      {
        // Update Model.
        MYTTour modelTour = getApplicationModel().getTour(tour.mVersionGroupID);
        boolean hasUserUsedAppWideCoupon = getApplicationModel().hasUsedAppWideCoupon();

        if (isDebugging())
        {
          String actionText = "tour: " + modelTour.mName + " state? " + modelTour.getCurrentState(hasUserUsedAppWideCoupon) + " downloaded? " + modelTour.isDownloaded();
          JSALogUtil.currentMethod(actionText);
        }

        modelTour.setInitialisingDownload(true);
        getApplicationModel().tourUpdated(modelTour);
      }
    }
  }
}
