/*
 * Brings the local collections database up to date by stepping a state machine until it reaches
 * SUCCESS or ERROR. The steps optionally copy packaged collection files, insert collection
 * summaries from the app data, download changed item pages from the server, and then parse each
 * collection's items into the database. The bundle flags are copied into static fields that the
 * state handlers read. Progress goes out through application-model flags, splash messages and one
 * notification id. Whatever the end state, the run finally records whether any collections exist
 * and clears the checking-for-updates flag; handleException does the same cleanup after
 * exceptions.
 */
package com.alsanix.android.local.job;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.server.job.MYTDownloadCollectionItemsJob;
import com.alsanix.android.server.model.MYTJsonCollectionMeta;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTLoadCollectionsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
	public static final String EXTRA_CHECK_FOR_UPDATES = "EXTRA_CHECK_FOR_UPDATES";
	public static final String EXTRA_HAS_APP_UPDATED = "EXTRA_HAS_APP_UPDATED";

	public static Bundle buildBundle(final boolean checkForUpdates, final boolean hasAppUpdated)
	{
		final Bundle bundle = new Bundle();
		bundle.putBoolean(EXTRA_CHECK_FOR_UPDATES, checkForUpdates);
		bundle.putBoolean(EXTRA_HAS_APP_UPDATED, hasAppUpdated);

		return bundle;
	}

	/**
	 * These statics are shared by every run. mAppUpdatedAt is filled by parseAppDataCollections
	 * and later read in processParseItems. PARSE_ITEMS is reachable only after PARSE_APP_DATA, so
	 * it is always set before it is used.
	 */
	private static boolean mCheckForUpdates;
	private static boolean mHasAppUpdated;
	private static String mAppUpdatedAt;

	@Override
	public Boolean execute(@NonNull final Context context, final Bundle bundle, @NonNull final Handler handler, @NonNull final JSAStoppableProcess process) throws Exception
	{
		// A null bundle throws here and goes to handleException. Missing keys read as false.
		mCheckForUpdates = bundle.getBoolean(EXTRA_CHECK_FOR_UPDATES);
		mHasAppUpdated = bundle.getBoolean(EXTRA_HAS_APP_UPDATED);

		return execute(context);
	}

	/**
	 * Typical paths: a first launch or app update runs COPY_PACKAGED_FILES, PARSE_APP_DATA,
	 * PARSE_ITEMS, SUCCESS. A normal update check runs PARSE_APP_DATA, DOWNLOAD_ITEMS,
	 * PARSE_ITEMS. With neither flag set it goes straight to SUCCESS.
	 */
	private static Boolean execute(final Context context) throws Exception
	{
		State state = State.APP_STARTED;
		// No handler returns to an earlier state, so the loop ends. The switch needs no ERROR or
		// SUCCESS case because the loop condition excludes them.
		while (state != State.SUCCESS && state != State.ERROR)
		{
			if (MYTApplication.isDebugging())
			{
				JSALogUtil.i("MYTLoadCollectionsJob.State = " + state);
			}

			// The generic loading text is re-sent on every step, replacing any per-collection
			// message from the previous step.
			updateSplashMessage(context.getString(R.string.loading_collections));
			switch (state)
			{
				case APP_STARTED:
					state = processAppStarted();
					break;
				case IS_FIRST_TIME:
					state = processFirstTime();
					break;
				case COPY_PACKAGED_FILES:
					state = processCopyAssets(context);
					break;
				case PARSE_APP_DATA:
					state = processParseAppData();
					break;
				case DOWNLOAD_ITEMS:
					state = processDownloadItems(context);
					break;
				case PARSE_ITEMS:
					state = processParseItems(context);
					break;
			}
		}

		if (MYTApplication.isDebugging())
		{
			JSALogUtil.i("MYTLoadCollectionsJob.State (FINISHED) = " + state);
		}

		// The first-launch flag is cleared only on SUCCESS. A failed first run therefore copies
		// the packaged files again on the next start.
		if (state == State.SUCCESS)
		{
			// Reset the first launch flag
			if(MYTApplication.getApplicationModel().isFirstCollectionsLaunch())
			{
				MYTApplication.getApplicationModel().clearFirstCollectionsLaunch();
			}
		}
		else if (state == State.ERROR)
		{
			// An ERROR cancels the shared progress notification so it does not stay ongoing.
			removeParsingCollectionsNotification(context);
		}

		// This runs for both end states, and the method returns true either way. The outcome shows
		// only through the model flags.
		final Boolean hasCollections = MYTGetHasCollectionsDbJob.execute();
		MYTApplication.getApplicationModel().setHasCollections(hasCollections);
		finishLoadingScreen();

		return true;
	}

	/**
	 * Clearing this flag ends the loading screen. processParseItems also calls it first, so item
	 * parsing continues after the screen is gone.
	 */
	private static void finishLoadingScreen()
	{
		MYTApplication.getApplicationModel().setIsCheckingForUpdates(false);
	}

	@Override
	public Boolean handleException(@NonNull final Context context, final Bundle bundle, @NonNull final Exception e, @NonNull final Handler handler, @NonNull final JSAStoppableProcess process)
	{
		// Resets the progress flags that an interrupted step may have left true, removes the
		// notification and returns null.
		e.printStackTrace();
		MYTRaygunUtil.sendException(e);
		removeParsingCollectionsNotification(context);
		MYTApplication.getApplicationModel().setIsDownloadingCollections(false);
		MYTApplication.getApplicationModel().setIsParsingCollectionItems(false);
		finishLoadingScreen();
		return null;
	}

	/**
	 * The declaration order is not the run order; transitions come only from the process methods.
	 */
	public enum State
	{
		APP_STARTED,
		IS_FIRST_TIME,
		COPY_PACKAGED_FILES,
		DOWNLOAD_ITEMS,
		PARSE_APP_DATA,
		PARSE_ITEMS,
		ERROR,
		SUCCESS
	}

	private static State processAppStarted()
	{
		return State.IS_FIRST_TIME;
	}

	private static State processFirstTime()
	{
		// Copy the packaged files on the first launch or after an app update
		if (MYTApplication.getApplicationModel().isFirstCollectionsLaunch() || mHasAppUpdated)
		{
			return State.COPY_PACKAGED_FILES;
		}
		else if (mCheckForUpdates)
		{
			return State.PARSE_APP_DATA;
		}
		else
		{
			return State.SUCCESS;
		}
	}

	private static State processCopyAssets(final Context context)
	{
		final boolean success = copyAssets(context);
		if (success)
		{
			// Proceed to parsing
			return State.PARSE_APP_DATA;
		}
		else
		{
			return State.ERROR;
		}
	}

	/**
	 * parseAppDataCollections fails only when the model has no app data. Without stored
	 * collections the run succeeds early.
	 */
	private static State processParseAppData()
	{
		final boolean parseAppData = parseAppDataCollections();
		final Boolean hasCollections = MYTGetHasCollectionsDbJob.execute();
		MYTApplication.getApplicationModel().setHasCollections(hasCollections);
		if (MYTApplication.isDebugging())
		{
			JSALogUtil.i("processParseAppData hasCollections " + hasCollections);
		}
		if (parseAppData)
		{
			if (hasCollections)
			{
				// Not the first launch and the app has not been updated
				if (!MYTApplication.getApplicationModel().isFirstCollectionsLaunch() && !mHasAppUpdated)
				{
					if (mCheckForUpdates)
					{
						// Proceed to downloading collection items
						return State.DOWNLOAD_ITEMS;
					}
					else
					{
						// Parse the collection items
						return State.PARSE_ITEMS;
					}
				}
				else
				{
					// Assets copied, parse the collection items
					return State.PARSE_ITEMS;
				}
			}
			else
			{
				// No collections
				return State.SUCCESS;
			}
		}
		else
		{
			return State.ERROR;
		}
	}

	private static State processDownloadItems(final Context context)
	{
		// If the download throws, this flag stays true until handleException clears it.
		MYTApplication.getApplicationModel().setIsDownloadingCollections(true);
		final boolean downloaded = downloadCollectionItems(context);
		MYTApplication.getApplicationModel().setIsDownloadingCollections(false);
		if (downloaded)
		{
			// The update time moves forward only when every page downloaded. After any failure the
			// run ends in ERROR, and the next check asks again from the same since time.
			final long lastUpdateTime = System.currentTimeMillis();
			MYTApplication.getApplicationModel().setLastCollectionsUpdateTime(lastUpdateTime);
			return State.PARSE_ITEMS;
		}
		else
		{
			return State.ERROR;
		}
	}

	private static State processParseItems(final Context context)
	{
		// Ending the loading screen before parsing lets the app open while collections are parsed
		// behind the notification.
		finishLoadingScreen();
		MYTApplication.getApplicationModel().setIsParsingCollectionItems(true);
		final boolean parsed = parseCollectionItems(context);
		MYTApplication.getApplicationModel().setIsParsingCollectionItems(false);
		if (parsed)
		{
			if (MYTApplication.getApplicationModel().isFirstCollectionsLaunch() || mHasAppUpdated)
			{
				// Set the last update time to the packaged data time + 1 sec (used to update from)
				final long packagedAt = MYTUtil.formatAppTime(mAppUpdatedAt);
				final long lastCollectionsUpdateTime = packagedAt + TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
				MYTApplication.getApplicationModel().setLastCollectionsUpdateTime(lastCollectionsUpdateTime);
			}

			return State.SUCCESS;
		}
		else
		{
			return State.ERROR;
		}
	}

	private static void updateSplashMessage(@NonNull final String message)
	{
		//Update splash message
		MYTApplication.getApplicationModel().dispatchInitialisationMessage(message);
	}

	private static boolean copyAssets(final Context context)
	{
		// Copy packaged collections to local folder
		final boolean copied = MYTCopyPackagedCollectionsJob.execute(context);
		if (copied)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Per-collection insert results are only logged, so this returns false only when app data is
	 * missing.
	 */
	private static boolean parseAppDataCollections()
	{
		final MYTAppData appData = MYTApplication.getApplicationModel().getAppData();
		if(appData == null)
		{
			MYTRaygunUtil.sendException(new IllegalStateException("App Data not available on model"));
			return false;
		}
		final List<MYTDbCollection> collections = MYTParseCollectionsJob.execute(appData);
		for (final MYTDbCollection collection : collections)
		{
			final Boolean inserted = MYTInsertOrUpdateCollectionDbJob.execute(collection);
			if (MYTApplication.isDebugging())
			{
				Log.d("MYT", "Inserted basic collection info: " + collection.getId() + " > " + inserted);
			}
		}

		// Keeps the packaged-data time for the update time that processParseItems sets after a
		// copy.
		mAppUpdatedAt = MYTApplication.getApplicationModel().getPackagedDataUpdatedAtDate();
		return true;
	}

	private static boolean parseCollectionItems(final Context context)
	{
		final List<MYTDbCollection> collections = MYTGetCollectionIdsDbJob.execute();
		// Publishing all ids lets the model track which collections are still waiting to be
		// parsed.
		final ArrayList<Integer> collectionIds = JSAArrayUtil.map(collections, new JSAArrayUtil.MapFunction<MYTDbCollection, Integer>()
		{
			@Override
			public Integer map(final MYTDbCollection item)
			{
				return item.getId();
			}
		});
		MYTApplication.getApplicationModel().setParsingCollections(collectionIds);

		final int total = collections.size();
		final HashSet<Integer> completed = new HashSet<>();
		// Runs exactly once per stored collection, counting from 1 for the "x of y" text. Each
		// pass first takes a queued id from the model that is not done yet, and otherwise the
		// first unfinished id in list order. Example: ids [3, 5, 7] with 7 queued parse as 7, 3,
		// 5.
		for (int i = 1; i <= total; i++)
		{
			if(MYTApplication.isDebugging()) Log.d("tag", i+" collection completed: "+completed.toString());
			Integer nextId = null;
			// The queue is read again on every pass, so ids the model adds during parsing are
			// picked up next. It is a HashSet, so queued ids come out in set order.
			final HashSet<Integer> queue = MYTApplication.getApplicationModel().getCollectionParsingQueue();
			if(MYTApplication.isDebugging()) Log.d("tag", i+" collection queue: "+queue.toString());
			for(final Integer id : queue)
			{
				if(!completed.contains(id))
				{
					nextId = id;
					break;
				}
			}

			if(nextId == null)
			{
				// get the next one not parsed
				for(final Integer id : collectionIds)
				{
					if(!completed.contains(id))
					{
						nextId = id;
						break;
					}
				}
			}
			if(MYTApplication.isDebugging()) Log.d("tag", i+" next collection: "+nextId);
			updateSplashMessage(String.format(context.getString(R.string.loading_collection_x_of_y), i, total));
			// Show parsing collection notification
			showParsingCollectionNotification(context, String.valueOf(nextId), total, i);

			// A null result skips the insert, but the id is still marked done below, so it is not
			// retried in this run.
			MYTDbCollection collection = MYTParseCollectionItemsJob.execute(context, nextId);
			if (collection != null)
			{
				// Get display order from basic collection
				for (final MYTDbCollection basicCollection : collections)
				{
					if (basicCollection.getId().equals(nextId))
					{
						collection.setDisplayOrder(basicCollection.getDisplayOrder());
						break;
					}
				}

				// Insert collection into db
				final Boolean inserted = MYTInsertOrUpdateCollectionDbJob.execute(collection);
				if (MYTApplication.isDebugging())
				{
					Log.d("tag", "Inserted collection with items: " + nextId + " > " + inserted);
				}
			}

			MYTApplication.getApplicationModel().removeParsedCollection(nextId);
			completed.add(nextId);
		}

		// The completion notice reuses id -1, so it replaces the progress notification. With no
		// collections nothing is shown.
		if (total > 0)
		{
			// Show parsing completed notification
			showParsingCollectionsCompleteNotification(context);
		}

		return true;
	}

	/**
	 * Both notifications post to this channel under id -1, so each post replaces the one before
	 * it.
	 */
	private static final String CHANNEL_ID = "LoadCollectionsJob";

	private static void showParsingCollectionNotification(final Context context, final String collectionId, final int total, final int i)
	{
		// Nothing is posted while didAppCrash reports true.
		if(MYTApplication.didAppCrash())
		{
			return;
		}

		createNotificationChannel(context);

		// Example: the second of five collections shows "2 of 5" with a bar at 2 out of 5.
		final String message = String.format(context.getString(R.string.loading_collection_x_of_y), i, total);
		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.loading_collections))
				.setContentText(message)
				.setProgress(total, i, false)
				.setOngoing(true)
				.setSmallIcon(android.R.drawable.ic_popup_sync)
				.setChannelId(CHANNEL_ID);

		final NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.notify(-1, notificationBuilder.build());
	}

	private static void showParsingCollectionsCompleteNotification(final Context context)
	{
		if(MYTApplication.didAppCrash())
		{
			return;
		}

		createNotificationChannel(context);

		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.collections_loaded))
				.setContentText(context.getString(R.string.collections_loaded_message))
				.setProgress(0, 0, false)
				.setOngoing(false)
				.setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
				.setChannelId(CHANNEL_ID);

		final NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.notify(-1, notificationBuilder.build());
	}

	private static void removeParsingCollectionsNotification(final Context context)
	{
		final NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.cancel(-1);
	}

	/**
	 * This is called before every post. Creating a channel whose id already exists makes no
	 * duplicate.
	 */
	private static void createNotificationChannel(@NonNull final Context context)
	{
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final CharSequence name = context.getString(R.string.loading_collections_notification_channel_name);
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * For each collection: delete its old downloaded files, fetch page 1, read that page's
	 * metadata for the page count, then fetch pages 2 to N. Every collection is tried even after a
	 * failure, and the result is true only if every page succeeded.
	 */
	private static boolean downloadCollectionItems(final Context context)
	{
		final List<MYTDbCollection> collections = MYTGetCollectionIdsDbJob.execute();
		final ArrayList<Integer> collectionIds = JSAArrayUtil.map(collections, new JSAArrayUtil.MapFunction<MYTDbCollection, Integer>()
		{
			@Override
			public Integer map(final MYTDbCollection item)
			{
				return item.getId();
			}
		});
		MYTApplication.getApplicationModel().setDownloadingCollections(collectionIds);

		boolean success = true;
		int total = collections.size();
		int i = 1;
		for (final MYTDbCollection collection : collections)
		{
			// Delete file
			MYTDownloadCollectionItemsJob.deleteFiles(context, collection.getId());

			// Download collection items for page 1, download pages accordingly
			updateSplashMessage(String.format(context.getString(R.string.downloading_collection_x_of_y), i, total));

			final MYTDownloadCollectionItemsJob job = new MYTDownloadCollectionItemsJob();

			// Since value
			final long lastCollectionsUpdateTime = MYTApplication.getApplicationModel().getLastCollectionsUpdateTime();
			String since;
			// Zero means no update time has been stored yet. The collection's own updatedAt is
			// then turned into milliseconds, 1000 is added, and the result is formatted back as
			// the since value.
			if (lastCollectionsUpdateTime == 0)
			{
				// We do not have a last update time set,
				// so we set it to the last time it has been updated + 1 sec
				since = MYTUtil.formatCollectionTime(MYTUtil.formatCollectionTime(collection.getUpdatedAt()) + TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS));
			}
			else
			{
				since = MYTUtil.formatCollectionTime(lastCollectionsUpdateTime);
			}

			// Every page of a collection uses the same since value, and page numbers are passed as
			// strings.
			final Boolean s = job.execute(context, String.valueOf(collection.getId()), since, "1", null);
			success &= s;
			if (MYTApplication.isDebugging())
			{
				Log.d("MYT", "Downloaded collection items [page 1] for id " + collection.getId() + " since " + since + " > " + s);
			}

			// Find the meta for the number to pages total to download
			if (s)
			{
				// The metadata comes from the saved page-1 file, so it can only be read after page
				// 1 succeeded. If it is null, only page 1 is kept. Example: totalPages of 3
				// fetches pages 2 and 3.
				final MYTJsonCollectionMeta meta = MYTParseCollectionItemsJob.parseCollectionMeta(context, MYTParseCollectionItemsJob.constructFileName(collection.getId(), 1));
				if (meta != null)
				{
					// Found meta
					if (meta.getTotalPages() > 1)
					{
						// Still more pages to download, download for number of total pages
						for (int p = 2; p <= meta.getTotalPages(); p++)
						{
							// page 2 onwards
							final Boolean s2 = (new MYTDownloadCollectionItemsJob()).execute(context, String.valueOf(collection.getId()), since, String.valueOf(p), null);
							success &= s2;
							if (MYTApplication.isDebugging())
							{
								Log.d("MYT", "Downloaded collection items [page " + p + "] for id " + collection.getId() + " > " + s2);
							}
						}
					}
				}
			}

			// This counter feeds only the "x of y" splash text.
			i++;
		}

		return success;
	}
}
