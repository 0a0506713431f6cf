/*
 * Reports exceptions to Raygun, tagged with the app name, the app id and, when a tour is current,
 * that tour's details. configure initialises the client and attaches the uncaught-exception
 * handler. Every method here except shouldUseRaygun does nothing while the app is debugging.
 */
package com.alsanix.android.util;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;

import java.util.ArrayList;
import java.util.List;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

public class MYTRaygunUtil {

    public static void sendException(Exception e, List<String> tags) {

        // Tags are appended to the caller's list, so the list must be mutable and comes back with
        // these entries added.
        if (shouldUseRaygun()) {

            // Add extra tags
            tags.add("AppName: " + MYTApplication.getContext().getString(R.string.app_name));
            tags.add("AppID: " + MYTApplication.getContext().getString(R.string.app_id));

            if (MYTApplication.getApplicationModel().getCurrentTour() != null) {

                MYTTour tour = MYTApplication.getApplicationModel().getCurrentTour();

                tags.add("Current Tour Name: " + tour.mName);
                tags.add("Current Tour VersionGroupID: " + tour.mVersionGroupID);
                tags.add("Current Tour ID: " + tour.mID);
                tags.add("Current Tour Current Version: " + tour.mCurrentVersion);
                tags.add("Current Tour Latest Version: " + tour.mLatestVersion);
                tags.add("Current Tour Downloaded: " + tour.mDownloaded);
                tags.add("Current Tour Point Count: " + tour.mPointCount);
                // Labelled as actual stops, to set getStopCount apart from the stored point count
                // above it.
                tags.add("Current Tour Stop Count (actual stops): " + tour.getStopCount());
            }

            RaygunClient.Send(e, tags);
        }
    }

    public static void sendException(Exception e) {

        if (shouldUseRaygun()) {
            // Creates a new list so the overload has a mutable one to tag.
            ArrayList<String> list = new ArrayList<>();
            sendException(e, list);
        }
    }

    /**
     * Call this before any report is sent. It initialises the client and attaches the
     * uncaught-exception handler, with the tags built below.
     */
    public static void configure() {

        if (shouldUseRaygun()) {

            if (MYTApplication.isDebugging()) {
                RaygunClient.Init(MYTApplication.getContext(), "YOUR_RAYGUN_API_KEY");
            } else {
                RaygunClient.Init(MYTApplication.getContext(), "YOUR_RAYGUN_API_KEY");
            }

            ArrayList<String> packages = new ArrayList<>();
            // List handed to AttachExceptionHandler: an "Uncaught Exception" marker plus the app
            // name and id.
            packages.add("Uncaught Exception");
            packages.add("AppName: " + MYTApplication.getContext().getString(R.string.app_name));
            packages.add("AppID: " + MYTApplication.getContext().getString(R.string.app_id));

            RaygunClient.AttachExceptionHandler(packages);
        }
    }

    public static boolean shouldUseRaygun() {
        // Reporting is enabled only when the app is not debugging.
        return !MYTApplication.isDebugging();
    }
}
