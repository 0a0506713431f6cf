/*
 * Downloads a tour's zip archive over HTTP, resuming a partial file with a Range request, then
 * unzips it into the tour's storage folder and loads its XML files into the database. The
 * background-job entry point looks up the tour in the application model and hands it to the static
 * execute, which runs the whole pipeline. Progress flows from a network interceptor that wraps the
 * response body, through a listener, into the model's download percentage. The model tour's
 * initialising, downloading and installing flags are switched as each phase starts, and the
 * finally block resets the percentage to -1 on every exit. Stops must be parsed, linked to their
 * parents and stored before quiz answers and attachments, which point back at them.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.ProgressResponseBody;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTTourUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Runs as a SimpleBackgroundJob whose Boolean result says whether the tour was downloaded and
 * installed; its parameters come from one of the buildBundle overloads.
 */
public class MYTDownloadTourFileJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
    /**
     * Bundle key holding the tour ID; both buildBundle overloads write it and the job entry point
     * reads it with getInt.
     */
    private static final String EXTRA_TOURID = "extra_tourid";
    private static final String EXTRA_IS_FOR_UPDATE = "extra_is_for_update";
    private static final int TIMEOUT_IN_MILLIS = 15000;

    /**
     * Reads the tour ID from the bundle and looks the tour up in the application model, failing
     * fast with IllegalStateException when none is found, so the static execute never receives a
     * null tour. A missing key makes getInt return its default of 0. Only a true result sends the
     * event_downloaded_tour broadcast.
     */
    @Override
    public Boolean execute(final Context aContext, Bundle aParameters, final Handler aHandler, final JSAStoppableProcess aStoppableProcess) throws Exception {
        Boolean executed;

        final int tourId = aParameters.getInt(EXTRA_TOURID);
        final MYTTour tour = MYTApplication.getApplicationModel().getTour(tourId);
        if (tour == null) { throw new IllegalStateException("Cannot start MYTDownloadTourFileJob with null tour from model"); }

        executed = execute(tour, aStoppableProcess);

        if (executed) { JSABroadcastSender.sendBroadcast(aContext, "event_downloaded_tour"); }

        return executed;
    }

    /**
     * Returns true only when the download, the unzip and the database import all reach the end. A
     * stopped process, an unzip failure or any exception returns false. A single XML file that
     * fails to parse is reported but does not change the result. Most flag changes go to the live
     * model tour fetched by tour.mVersionGroupID.
     */
    public static Boolean execute(final MYTTour tour, final JSAStoppableProcess aStoppableProcess) {
        Boolean aSuccess = false;

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // ProgressResponseBody calls this as bytes arrive. previousFileSize is added to bytesRead
        // so that bytes kept from an earlier attempt count toward the percentage. For example, 300
        // bytes read after a 200-byte resume against a contentLength of 1000 gives (300 + 200) *
        // 100 / 1000 = 50. The done case sets 100 directly.
        ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, long previousFileSize, boolean done) {
                if (done) {
                    MYTApplication.getApplicationModel().setDownloadPercentage(100, tour);
                } else {
                    MYTTour modelTour = MYTApplication.getApplicationModel().getTour(tour.mVersionGroupID);

                    // The sum and the multiplication are done in long and cast to int only after
                    // dividing, so large byte counts do not overflow before the division.
                    int progress = (int) (((bytesRead + previousFileSize) * 100) / (contentLength));
                    MYTApplication.getApplicationModel().setDownloadPercentage(progress, modelTour);
                }
            }
        };

        try {
            Call downloadRequest = null;

            // check if we already have a file downloaded (we may be resuming) and if we can access it...
            File tourFile = MYTTourUtil.latestNormativeTourFile(tour);
            // File.length() is 0 for a missing file, so only an existing, non-empty file counts as
            // a partial download; a 200-byte leftover gives resumedFileSize 200.
            final long resumedFileSize = (((tourFile.length() > 0) && tourFile.exists()) ? tourFile.length() : 0);
            // When resuming, the request sends Range: bytes=200- for that 200-byte file, asking
            // only for the remainder. resumedFileSize is final so the interceptor below can
            // capture it.
            boolean canResume = (resumedFileSize > 0);


            // all relevant headers... also the Content-Length is only ever the size of the rest of the file
            Request.Builder requestBuilder = new Request.Builder()
                            .addHeader("User-Agent", MYTServerRequestUtil.buildUserAgentString(tour))
                            .url(MYTTourUtil.getDownloadUrl(tour))
                            .get();

            // send a Range header with bytes=<previous_size>-
            if (canResume) {
                // attempt to resume
                requestBuilder.addHeader("Range", "bytes=" + String.valueOf(resumedFileSize) + "-");
            }

            // A network interceptor replaces each response body with a ProgressResponseBody built
            // from the listener and the resumed size, so reads of the body in the loop below go
            // through it.
            OkHttpClient client = MYTServerRequestUtil.createOkHttpClient()
                                                        .newBuilder()
                                                        .addNetworkInterceptor(new Interceptor() {
                                                            @Override
                                                            public Response intercept(Interceptor.Chain chain) throws IOException {
                                                                Response originalResponse = chain.proceed(chain.request());
                                                                return originalResponse.newBuilder()
                                                                            .body(new ProgressResponseBody(originalResponse.body(), progressListener, resumedFileSize))
                                                                            .build();
                                                            }
                                                        }).
                                                        build();
            // The call is executed synchronously on the job's thread, so the job blocks here until
            // the response headers arrive.
            downloadRequest = client.newCall(requestBuilder.build());

            // start the request
            Response response = downloadRequest.execute();


            // check the response code for either 200 (full (re)download and OK) or 206 (partial content)
            boolean isOK = (response.code() == 200);
            boolean isPartialResponse = (response.code() == 206);
            // Only 200 and 206 pass. Anything else throws an IOException, which the outer catch
            // treats as a network failure and does not report. When no Content-Range comes back,
            // as on a plain 200, writing starts at position 0 and overwrites the file from the
            // beginning.
            if (!isOK && !isPartialResponse) {
                throw new IOException("non-OK response code");
            }

            // grab all the values for the Content-Range header - should usually have only one
            List<String> rangeHeaderValues = response.headers().values("Content-Range");
            boolean noRangeHeaderSpecified = JSAArrayUtil.isEmpty(rangeHeaderValues);
            String rangeHeaderValue = noRangeHeaderSpecified ? null : rangeHeaderValues.get(0);
            // Only the first Content-Range value is parsed. A value that does not match 'bytes
            // from-to/length' makes parse throw IllegalArgumentException, which the outer catch
            // reports.
            ContentRangeResponse rangeResponse = (rangeHeaderValue != null ? ContentRangeResponse.parse(rangeHeaderValues.get(0)) : null);

            // validate the range
            if (isPartialResponse && (rangeResponse == null)) {
                // A 206 without a Content-Range gives no start offset, so it is rejected instead
                // of being written at an unknown position.
                throw new IllegalStateException("range invalid");
            }

            // determine the file size we're dealing with
            long contentBytes = (rangeResponse != null ? rangeResponse.mLengthBytes : response.body().contentLength());
            // contentBytes is the full file length from Content-Range, or the body length on a
            // plain 200; for example, 'bytes 200-999/1000' gives 1000. A local file longer than
            // that total is rejected before anything is written.
            if (resumedFileSize > contentBytes) {
                throw new IllegalStateException("destination file length: ");
            }

            // setup: show progress to user
            {
                // With the headers checked, the model tour leaves the initialising state and
                // enters downloading at 0 percent, and the broadcast lets listeners refresh.
                MYTTour modelTour = MYTApplication.getApplicationModel().getTour(tour.mVersionGroupID);
                modelTour.setInitialisingDownload(false);
                modelTour.setDownloading(true);

                MYTApplication.getApplicationModel().setDownloadPercentage(0, tour);

                JSABroadcastSender.sendBroadcast(MYTApplication.getContext(), "event_downloading_tour");
            }


            // download the file
            boolean isDownloaded;
            {
                // Writing starts at the server's range start rather than at resumedFileSize, so
                // bytes land at the offset the server names; 'bytes 200-999/1000' starts at 200.
                int writePosition = (rangeResponse != null ? rangeResponse.mFromBytes : 0);
                int bytesRead;

                // Up to 1024 bytes are copied per pass. isStopped is checked before each read, so
                // a stop request ends the download between chunks.
                byte[] buffer = new byte[1024];
                while (!aStoppableProcess.isStopped()) {
                    // read the input stream, storing it in the buffer
                    bytesRead = response.body().byteStream().read(buffer);

                    // guard against an incomplete input stream
                    if (bytesRead == -1 && (writePosition != contentBytes)) {
                        // End of stream is accepted only once writePosition equals contentBytes.
                        // For example, stopping at 800 of 1000 throws FileNotFoundException, an
                        // IOException subtype. The partial file stays on disk for a later Range
                        // resume, and the failure is not reported.
                        throw new FileNotFoundException("input stream incomplete");
                    }
                    if (bytesRead == -1) {
                        break;
                    }

                    // writeBytesToDisk refuses to leave gaps, so a false result means the file is
                    // missing or shorter than writePosition; that aborts the whole download.
                    boolean isWriteSuccess = writeBytesToDisk(tourFile, buffer, writePosition, bytesRead);
                    if (!isWriteSuccess) {
                        throw new IllegalStateException("failure to write bytes to disk: " + tourFile);
                    }

                    writePosition += bytesRead;
                }


                // fail if the process was stopped
                if (aStoppableProcess.isStopped()) {
                    // A stop keeps the partial file, clears only the downloading flag and returns
                    // false; the finally block still resets the percentage.
                    MYTTour modelTour = MYTApplication.getApplicationModel().getTour(tour.mVersionGroupID);
                    modelTour.setDownloading(false);
                    MYTApplication.getApplicationModel().tourUpdated(modelTour);
                    aSuccess = false;
                    return aSuccess;
                }


                // all good
                isDownloaded = (response.isSuccessful() && !aStoppableProcess.isStopped());
                // isStopped is already known to be false here, so isDownloaded follows
                // response.isSuccessful, which OkHttp reports as true for both 200 and 206.
                if (isDownloaded) {
                    if (MYTApplication.isDebugging()) {
                        Log.i("MYT", "Downloaded tour file to: " + tourFile.getAbsolutePath());
                    }
                } else {
                    if (MYTApplication.isDebugging()) {
                        Log.e("MYT", "The download failed: " + tour.mName);
                    }
                }
            }


            // unzip the file and delete the .zip
            if (isDownloaded) {
                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("Download Finished - deleting old directories");
                }
                // The model tour switches from downloading to installing before its old folder is
                // deleted and replaced.
                MYTTour modelTour = MYTApplication.getApplicationModel().getTour(tour.mVersionGroupID);
                modelTour.setDownloading(false);
                modelTour.setInstalling(true);
                MYTApplication.getApplicationModel().tourUpdated(modelTour);


                // google analytics
                sendGAEvent("install_tourdl", MYTFileUtil.getFileSizeInMB(modelTour.mSize), modelTour.mVersionGroupID);


                File tourFolder = MYTFileUtil.getTourStorageFolder(modelTour.mVersionGroupID);

                // Any previous install of this tour is deleted in full, so files from an older
                // version cannot mix with the new archive.
                if (tourFolder.exists()) {
                    JSAFileUtil.deleteFileOrDirectory(tourFolder);
                }


                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("Unzipping");
                }
                long unzippingStartTime = System.currentTimeMillis();

                // If unzipping fails, the zip is deleted so the next attempt downloads from the
                // start, installing is cleared and false is returned; the finally block still
                // runs.
                try {
                    MYTFileUtil.unzip(tourFile.getAbsolutePath(), tourFolder);
                } catch (Exception ex) {
                    if (MYTApplication.isDebugging()) {
                        JSALogUtil.e("Error Unzipping");
                    }

                    ex.printStackTrace();

                    List<String> aLogs = new ArrayList<String>();
                    aLogs.add("Error unzipping downloaded tour file");
                    aLogs.add("Param Tour VersionGroupID: " + tour.mVersionGroupID);
                    if (modelTour != null) {
                        aLogs.add("Tour Name: " + modelTour.mName);
                        aLogs.add("Tour ID: " + modelTour.mID);
                        aLogs.add("Tour Latest Version: " + modelTour.mLatestVersion);
                        aLogs.add("Tour Current Version: " + modelTour.mCurrentVersion);
                    }

                    MYTRaygunUtil.sendException(ex, aLogs);

                    tourFile.delete();
                    modelTour.setInstalling(false);
                    MYTApplication.getApplicationModel().tourUpdated(modelTour);
                    return aSuccess;
                }

                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("Unzipping finished - " + (System.currentTimeMillis() - unzippingStartTime));
                }


                // delete the zip file
                tourFile.delete();


                // XML serializer creation
                RegistryMatcher matcher = new RegistryMatcher();
                // Binding Date to DateFormatTransformer makes the Persister read and write every
                // Date field in these XML objects with MYTTourStop.DATE_FORMAT.
                matcher.bind(Date.class, new DateFormatTransformer(MYTTourStop.DATE_FORMAT));
                Serializer serializer = new Persister(matcher);


                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("Started updating - tour");
                }
                long tourStartDBTime = System.currentTimeMillis();

                // Each tour XML file contributes only five map and keypad settings to the model
                // tour; the rest of the deserialized object is dropped. Files that are read
                // successfully are deleted, so only files that failed to parse stay in the folder.
                File[] tourFiles = tourFolder.listFiles(new MYTFileUtil.TourFilenameFilter());
                for (File currentFile : tourFiles) {
                    MYTTour aUpdatedTour = null;
                    try {
                        aUpdatedTour = serializer.read(MYTTour.class, currentFile);

                        modelTour.mZoomMin = aUpdatedTour.mZoomMin;
                        modelTour.mZoomMax = aUpdatedTour.mZoomMax;
                        modelTour.mMapType = aUpdatedTour.mMapType;
                        modelTour.mKeypadEnabled = aUpdatedTour.mKeypadEnabled;
                        modelTour.mKeypadNumDigits = aUpdatedTour.mKeypadNumDigits;

                        currentFile.delete();
                    } catch (Exception ex) {
                        if (MYTApplication.isDebugging()) {
                            Log.e("MYT", "There was an error deserializing file: " + currentFile.getAbsoluteFile() + " - " + ex.getMessage());
                        }

                        List<String> aLogs = new ArrayList<String>();
                        aLogs.add("Error creating UpdatedTour (from tour.xml)");
                        aLogs.add("Param Tour VersionGroupID: " + tour.mVersionGroupID);

                        if (modelTour != null) {
                            aLogs.add("Tour Name: " + modelTour.mName);
                            aLogs.add("Tour ID: " + modelTour.mID);
                            aLogs.add("Tour Latest Version: " + modelTour.mLatestVersion);
                            aLogs.add("Tour Current Version: " + modelTour.mCurrentVersion);
                        }

                        MYTRaygunUtil.sendException(ex, aLogs);
                    }
                }
                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("Finished updating - tour - " + (System.currentTimeMillis() - tourStartDBTime));
                }


                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("Starting creating - polylines");
                }
                long polylineStartDBTime = System.currentTimeMillis();

                List<MYTPolyline> polylines = new ArrayList<>();
                File[] polylineFiles = tourFolder.listFiles(new MYTFileUtil.PolylineFilenameFilter());
                // Each polyline is linked to the model tour before it is stored. A failure is
                // reported for that file alone and does not stop the other files.
                for (File currentFile : polylineFiles) {
                    MYTPolyline aPolyline = null;
                    try {
                        aPolyline = serializer.read(MYTPolyline.class, currentFile);
                        aPolyline.setTour(modelTour);

                        polylines.add(aPolyline);

                        currentFile.delete();
                    } catch (Exception ex) {
                        if (MYTApplication.isDebugging()) {
                            Log.e("MYT", "There was an error deserializing file: " + currentFile.getAbsoluteFile() + " - " + ex.getMessage());
                        }

                        List<String> aLogs = new ArrayList<String>();
                        aLogs.add("Error creating Polyline");
                        aLogs.add("Param Tour VersionGroupID: " + tour.mVersionGroupID);

                        if (modelTour != null) {
                            aLogs.add("Tour Name: " + modelTour.mName);
                            aLogs.add("Tour ID: " + modelTour.mID);
                            aLogs.add("Tour Latest Version: " + modelTour.mLatestVersion);
                            aLogs.add("Tour Current Version: " + modelTour.mCurrentVersion);
                        }

                        if (aPolyline != null) {
                            aLogs.add("Polyline ID: " + aPolyline.mID);
                        }
                        MYTRaygunUtil.sendException(ex, aLogs);
                    }
                }
                // Polylines are stored one by one with ORMLite createOrUpdate, so rows whose IDs
                // already exist are updated rather than inserted again.
                insertOrUpdatePolylines(polylines, MYTApplication.getDbHelper().getTable(MYTPolyline.class));
                JSALogUtil.currentMethod("Finished creating - polylines - " + (System.currentTimeMillis() - polylineStartDBTime));






                JSALogUtil.currentMethod("Started creating - stops");
                long listStartDBTime = System.currentTimeMillis();

                List<MYTTourStop> stops = new ArrayList<MYTTourStop>();
                File[] stopFiles = tourFolder.listFiles(new MYTFileUtil.PointFilenameFilter());
                // All stops are collected before any of them is stored, because the parent links
                // below need the full list. Each stop carries both the tour object and the tour's
                // version group ID.
                for (File currentFile : stopFiles) {
                    MYTTourStop aStop = null;
                    try {
                        aStop = serializer.read(MYTTourStop.class, currentFile);

                        aStop.setTour(modelTour);
                        aStop.setTourVersionGroupId(modelTour.mVersionGroupID);
                        stops.add(aStop);
                        currentFile.delete();
                    } catch (Exception ex) {
                        if (MYTApplication.isDebugging()) {
                            Log.e("MYT", "There was an error deserializing file: " + currentFile.getAbsoluteFile() + " - " + ex.getMessage());
                        }

                        List<String> aLogs = new ArrayList<String>();
                        aLogs.add("Error creating TourStop");
                        aLogs.add("Param Tour VersionGroupID: " + tour.mVersionGroupID);

                        if (modelTour != null) {
                            aLogs.add("Tour Name: " + modelTour.mName);
                            aLogs.add("Tour ID: " + modelTour.mID);
                            aLogs.add("Tour Latest Version: " + modelTour.mLatestVersion);
                            aLogs.add("Tour Current Version: " + modelTour.mCurrentVersion);
                        }

                        if (aStop != null) {
                            aLogs.add("Stop ID: " + aStop.getId());
                            aLogs.add("Stop VersionGroupID: " + aStop.getVersionGroupId());
                        }
                        MYTRaygunUtil.sendException(ex, aLogs);
                    }
                }


                // now sort the points
                Collections.sort(stops);
                // Sorting uses MYTTourStop's natural order. The parent pass then resolves each
                // getParentStopId against the parsed stops by linear search, so a parent missing
                // from this archive leaves the link unset and is logged only in debug builds.
                for (MYTTourStop currentStop : stops) {
                    if (!currentStop.hasParentStop()) {
                        continue;
                    }

                    MYTTourStop parentStop = getTourStopForId(currentStop.getParentStopId(), stops);
                    if (parentStop == null) {
                        if (MYTApplication.isDebugging()) {
                            JSALogUtil.e("MISSING parentStop: " + currentStop.getParentStopId());
                        }
                    } else {
                        currentStop.setParentStop(parentStop);
                    }
                }


                // Stops are stored before quiz answers and attachments because those rows point at
                // a stop through setTourStop.
                Dao<MYTTourStop, Integer> aTable = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
                insertOrUpdateTourStops(stops, aTable);
                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("Finished creating - stops - " + (System.currentTimeMillis() - listStartDBTime));
                }


                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("Started creating - quiz answers");
                }
                long quizStartDBTime = System.currentTimeMillis();

                List<MYTTourStopQuizAnswer> answers = new ArrayList<>();
                // Quiz answers come nested inside the stop XML rather than from files of their
                // own. Each answer gets its owning stop set before the answers are stored
                // together.
                for (MYTTourStop currentStop : stops) {
                    if (currentStop.getQuizAnswers().isEmpty()) {
                        continue;
                    }

                    for (MYTTourStopQuizAnswer currentAnswer : currentStop.getQuizAnswers()) {
                        currentAnswer.setTourStop(currentStop);
                        answers.add(currentAnswer);
                    }
                }
                insertOrUpdateQuizAnswers(answers, MYTApplication.getDbHelper().getTable(MYTTourStopQuizAnswer.class));
                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("Finished creating - quiz answers - " + (System.currentTimeMillis() - quizStartDBTime));
                }




                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("Started creating - attachments");
                }
                long attachmentStartDBTime = System.currentTimeMillis();

                List<MYTTourStopAttachment> attachments = new ArrayList<MYTTourStopAttachment>();
                File[] attachmentFiles = tourFolder.listFiles(new MYTFileUtil.AttachmentFilenameFilter());
                for (File currentFile : attachmentFiles) {
                    MYTTourStopAttachment anAttachment = null;
                    try {
                        anAttachment = serializer.read(MYTTourStopAttachment.class, currentFile);
                        // An attachment's stop is found by getTourStopId among the parsed stops.
                        // If none matches, attachmentStop is null, the getFilePath call below
                        // throws, and the generic catch reports it.
                        MYTTourStop attachmentStop = getTourStopForId(anAttachment.getTourStopId(), stops);

                        anAttachment.setTourStop(attachmentStop);
                        attachments.add(anAttachment);

                        String absoluteFilePath = attachmentStop.getFilePath(anAttachment);
                        if (anAttachment.isImage() || anAttachment.isLocalVideo()) {
                            // determine the width and height
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // inJustDecodeBounds makes decodeFile read only the image header,
                            // filling outWidth and outHeight without allocating pixels. Android
                            // sets both to -1 when the file cannot be decoded.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(absoluteFilePath, options);

                            int width = options.outWidth;
                            int height = options.outHeight;

                            // store the dimensions
                            anAttachment.setWidth(width);
                            anAttachment.setHeight(height);
                        } else if (anAttachment.isAudio()) {
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            mmr.setDataSource(absoluteFilePath);
                            // The duration metadata is a string of milliseconds. A null or
                            // non-numeric value makes parseInt throw NumberFormatException, which
                            // is caught and reported below.
                            anAttachment.setAudioDuration(Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                        }
                        if (anAttachment.isLocalVideo()) {
                            String actualAbsoluteFilePath = attachmentStop.getAbsoluteFilePath(anAttachment);
                            // The extension is swapped on both the file on disk and the stored
                            // filename, so 'intro.avi' becomes 'intro.mp4'. String.replace swaps
                            // every occurrence of '.avi' in the path.
                            if (actualAbsoluteFilePath.contains(".avi")) {
                                File videoFile = new File(actualAbsoluteFilePath);
                                videoFile.renameTo(new File(actualAbsoluteFilePath.replace(".avi", ".mp4")));
                                anAttachment.setFilename(anAttachment.getFilename().replace(".avi", ".mp4"));
                            }
                        }
                        currentFile.delete();
                    } catch (IOException ex) {
                        // IOExceptions are only printed, not reported, and the XML file is left in
                        // the folder because the delete above was skipped.
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        if (MYTApplication.isDebugging()) {
                            Log.e("MYT", "There was an error deserializing file: " + currentFile.getAbsoluteFile() + " - " + ex.getMessage());
                        }

                        List<String> aLogs = new ArrayList<String>();
                        aLogs.add("Error creating Attachment");
                        aLogs.add("Param Tour VersionGroupID: " + tour.mVersionGroupID);

                        if (modelTour != null) {
                            aLogs.add("Tour Name: " + modelTour.mName);
                            aLogs.add("Tour ID: " + modelTour.mID);
                            aLogs.add("Tour Latest Version: " + modelTour.mLatestVersion);
                            aLogs.add("Tour Current Version: " + modelTour.mCurrentVersion);
                        }

                        if (anAttachment != null) {
                            aLogs.add("Attachment ID: " + anAttachment.getAttachmentId());
                            aLogs.add("Attachment StopID: " + anAttachment.getTourStopId());
                        }
                        MYTRaygunUtil.sendException(ex, aLogs);
                    }
                }
                // Attachments are stored only after the loop, once every attachment in the list
                // has its stop and its media details set.
                insertOrUpdateTourStopAttachments(attachments, MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class));
                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("Finished creating - attachments - " + (System.currentTimeMillis() - attachmentStartDBTime));
                }

                // re-query each stored stop from the database
                for (MYTTourStop currentStop : stops) {
                    MYTTourStop storedStop = aTable.queryForSameId(currentStop);
                }






                // determine the tile file extension
                try {
                    File tilesDirectory = new File(tourFolder, "tiles");
                    if (tilesDirectory.exists() && tilesDirectory.isDirectory()) {

                        String[] tiles = tilesDirectory.list();
                        if (tiles.length > 0) {
                            String firstTileFileName = tiles[0];
                            // The extension is taken from the first dot onward in whichever name
                            // list() returns first; for example, '12_34.png' gives '.png'. A name
                            // without a dot makes indexOf return -1 and substring throw, which the
                            // catch reports. A missing or empty tiles folder leaves
                            // mTileFileExtension unchanged.
                            modelTour.mTileFileExtension = firstTileFileName.substring(firstTileFileName.indexOf("."), firstTileFileName.length());
                        }
                    }
                } catch (Exception ex) {
                    if (MYTApplication.isDebugging()) {
                        Log.e("MYT", "There was an error getting tile file extension: " + ex.getMessage());
                    }
                    List<String> aLogs = new ArrayList<String>();
                    aLogs.add("Error getting tile file extension");
                    aLogs.add("Param Tour VersionGroupID: " + tour.mVersionGroupID);

                    if (modelTour != null) {
                        aLogs.add("Tour Name: " + modelTour.mName);
                        aLogs.add("Tour ID: " + modelTour.mID);
                        aLogs.add("Tour Latest Version: " + modelTour.mLatestVersion);
                        aLogs.add("Tour Current Version: " + modelTour.mCurrentVersion);
                    }
                    MYTRaygunUtil.sendException(ex, aLogs);
                }



                // all done unzipping. switch to not installing, set downloaded flag to true and update model
                modelTour.setInstalling(false);
                // The current version and size are copied from the latest values, matching the
                // archive that was just installed.
                modelTour.mDownloaded = true;
                modelTour.mCurrentVersion = modelTour.mLatestVersion;
                modelTour.mCurrentSize = modelTour.mSize;


                Dao<MYTTour, Integer> tourTable = MYTApplication.getDbHelper().getTable(MYTTour.class);
                tourTable.createOrUpdate(modelTour);
                // The tour row is written and then read back, and listeners receive that re-read
                // row through tourUpdated.
                MYTTour updatedRow = tourTable.queryForSameId(modelTour);


                // update the model's tours list and notify listeners.
                List<MYTTour> dbTours = tourTable.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();
                // The model's tour list is rebuilt from the database with top-level tours only
                // (parent_tour is null), ordered by position ascending.
                MYTApplication.getApplicationModel().setTours(dbTours, true);
                MYTApplication.getApplicationModel().tourUpdated(updatedRow);

                aSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (MYTApplication.isDebugging()) {
                JSALogUtil.e("The download failed: " + tour.mName);
            }

            MYTTour modelTour = MYTApplication.getApplicationModel().getTour(tour.mVersionGroupID);

            // IOExceptions, which include network errors, a non-OK status and an incomplete
            // stream, are not reported. Every other failure is sent with the tour's details, taken
            // from the model tour when it exists and from the parameter tour otherwise.
            if (!(e instanceof IOException)) {
                List<String> aLogs = new ArrayList<>();
                aLogs.add("Downloading Tour VersionGroupID: " + tour.mVersionGroupID);
                if (modelTour != null) {
                    aLogs.add("Model tour");
                    aLogs.add("Downloading Tour Name: " + modelTour.mName);
                    aLogs.add("Downloading Tour ID: " + modelTour.mID);
                    aLogs.add("Downloading Tour Latest Version: " + modelTour.mLatestVersion);
                    aLogs.add("Downloading Tour Current Version: " + modelTour.mCurrentVersion);
                } else {
                    aLogs.add("Param tour");
                    aLogs.add("Downloading Tour Name: " + tour.mName);
                    aLogs.add("Downloading Tour ID: " + tour.mID);
                    aLogs.add("Downloading Tour Latest Version: " + tour.mLatestVersion);
                    aLogs.add("Downloading Tour Current Version: " + tour.mCurrentVersion);
                }

                MYTRaygunUtil.sendException(e, aLogs);
            }


            tour.setInitialisingDownload(false);
            tour.setDownloading(false);
            MYTApplication.getApplicationModel().tourUpdated(modelTour);
        } finally {
            // ensure the download indicator is reset
            MYTApplication.getApplicationModel().setDownloadPercentage(-1, tour);
        }


        return aSuccess;
    }

    /**
     * Given a destination file, will write length-<code>bytesRead</code> number of bytes, starting from <code>writePosition</code>.
     */
    private static boolean writeBytesToDisk(File destFile, byte[] bytes, int writePosition, int bytesRead) throws IOException {
        // Returns false instead of throwing when a write would leave a gap: a missing file needs
        // position 0, and an existing file needs writePosition no greater than its length. For
        // example, a 200-byte file accepts positions 0 to 200, where 200 appends and lower
        // positions overwrite; 300 is refused.
        boolean isSuccess = false;

        // validate the supplied parameters
        if (bytes == null) {
            // Invalid arguments throw IllegalArgumentException. The download loop does not catch
            // it, so it reaches the outer catch in execute and is reported there.
            throw new IllegalArgumentException("bytes invalid");
        }
        if (writePosition < 0) {
            throw new IllegalArgumentException("invalid offset: " + writePosition);
        }
        if (bytesRead < 0) {
            throw new IllegalArgumentException("invalid count: " + bytesRead);
        }


        // check the file is good - if it doesn't exist, then writePosition must be 0. should ensure we can continue from the current file length
        if (!destFile.exists() && (writePosition != 0)) {
            return isSuccess;
        }
        if (writePosition > destFile.length()) {
            return isSuccess;
        }


        // seek to the write position and write the data, then close the file
        RandomAccessFile ioFile = new RandomAccessFile(destFile, "rw");
        // Mode rw creates a missing file. The file is opened and closed for every chunk, so
        // nothing stays open between reads, and close runs even if seek or write throws.
        try {
            ioFile.seek(writePosition);
            ioFile.write(bytes, 0, bytesRead);
            isSuccess = true;
        } finally {
            ioFile.close();
        }


        // done
        return isSuccess;
    }

    /**
     * Linear search by getId that returns the first stop with that ID, or null when no stop has
     * it.
     */
    private static MYTTourStop getTourStopForId(long aId, List<MYTTourStop> aList) {
        for (MYTTourStop point : aList) {
            if (point.getId() == aId) {
                return point;
            }
        }

        return null;
    }

    /**
     * Each attachment is stored on its own, so a row that fails is logged and skipped and the rest
     * are still written.
     */
    private static void insertOrUpdateTourStopAttachments(List<MYTTourStopAttachment> anAttachments, Dao<MYTTourStopAttachment, Integer> aTable) {
        for (MYTTourStopAttachment attachment : anAttachments) {
            try {
                aTable.createOrUpdate(attachment);
            } catch (Exception ex) {
                Log.e("MYT", "Unable to insert new tour stop attachment (" + attachment.getAttachmentId() + ":" + attachment.getAttachmentId() + ") into database.", ex);
            }
        }
    }

    /**
     * Stops are stored in the same per-row way; the log names the failing stop by name and ID.
     */
    private static void insertOrUpdateTourStops(List<MYTTourStop> aList, Dao<MYTTourStop, Integer> aTable) {
        for (MYTTourStop point : aList) {
            try {
                aTable.createOrUpdate(point);
            } catch (Exception ex) {
                Log.e("MYT", "Unable to insert new tour stop (" + point.getName() + ":" + point.getId() + ") into database.", ex);
            }
        }
    }

    /**
     * Polylines are stored in the same per-row way, with failures logged by polyline ID.
     */
    private static void insertOrUpdatePolylines(List<MYTPolyline> aList, Dao<MYTPolyline, Integer> aTable) {
        for (MYTPolyline aPolyline : aList) {
            try {
                aTable.createOrUpdate(aPolyline);
            } catch (Exception ex) {
                Log.e("MYT", "Unable to insert new polyline (" + aPolyline.mID + ") into database.", ex);
            }
        }
    }

    /**
     * Quiz answers are stored in the same per-row way, with failures logged by answer ID.
     */
    private static void insertOrUpdateQuizAnswers(List<MYTTourStopQuizAnswer> aList, Dao<MYTTourStopQuizAnswer, Integer> aTable) {
        for (MYTTourStopQuizAnswer answer : aList) {
            try {
                aTable.createOrUpdate(answer);
            } catch (Exception ex) {
                Log.e("MYT", "Unable to insert new quiz answer (" + answer.getId() + ") into database.", ex);
            }
        }
    }

    /**
     * Reports the exception through MYTRaygunUtil and returns null as the job's result instead of
     * a Boolean.
     */
    @Override
    public Boolean handleException(Context context, Bundle parameters, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess) {
        Boolean result=null;

        exception.printStackTrace();

        MYTRaygunUtil.sendException(exception);
        return result;
    }

    /**
     * Class used for parsing server responses
     */
    public static class ContentRangeResponse {
        private static final Pattern CONTENT_RANGE_RESPONSE_HEADER_PATTERN = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

        public final int mFromBytes;
        public final int mToBytes;
        public final int mLengthBytes;

        public ContentRangeResponse(int fromBytes, int toBytes, int fileLengthBytes) {
            mFromBytes = fromBytes;
            mToBytes = toBytes;
            mLengthBytes = fileLengthBytes;
        }

        public static ContentRangeResponse parse(String headerValue) {
            Matcher matcher = CONTENT_RANGE_RESPONSE_HEADER_PATTERN.matcher(headerValue);

            if (!matcher.matches()) {
                throw new IllegalArgumentException();
            }

            // Values are parsed as int, so an offset or length above Integer.MAX_VALUE makes
            // parseInt throw NumberFormatException.
            int from = Integer.parseInt(matcher.group(1));
            int to = Integer.parseInt(matcher.group(2));
            int length = Integer.parseInt(matcher.group(3));

            return new ContentRangeResponse(from, to, length);
        }
    }

    public static Bundle buildBundle(MYTTour tour) {
        Bundle bundle = new Bundle();
        // This stores the tour's version group ID under the key that execute reads with getInt.
        bundle.putInt(EXTRA_TOURID, tour.mVersionGroupID);
        return bundle;
    }

    /**
     * Unboxing a null tourId throws NullPointerException before the bundle is built.
     */
    public static Bundle buildBundle(Integer tourId) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TOURID, tourId);
        return bundle;
    }

    /**
     * Adapter the Persister uses for Date fields. It parses and formats with the single DateFormat
     * instance it is given.
     */
    public static class DateFormatTransformer implements Transform<Date> {
        private DateFormat dateFormat;

        public DateFormatTransformer(DateFormat dateFormat) {
            this.dateFormat = dateFormat;
        }

        public Date read(String from) throws Exception {
            return dateFormat.parse(from);
        }

        public String write(Date from) throws Exception {
            return dateFormat.format(from);
        }
    }

    private static void sendGAEvent(String aCategory, long aPutInMB, int aVersionGroupID) {
        // Builds the event path; for example, version group 42 gives
        // '/app/<app_id>/tour/42/download', with app_id read from the app's string resources. The
        // path is sent with the fixed 'tour_download' name, aCategory and the size in MB.
        String url = String.format("/app/%s/tour/%s/download", MYTApplication.getContext().getString(R.string.app_id), aVersionGroupID);

        MYTGoogleAnalyticsUtil.sendEvent("tour_download",
                aCategory,
                url,
                aPutInMB);
    }

}
