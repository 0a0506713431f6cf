/*
 * Reads the device's last known location and stores it in the application model. execute does
 * nothing and returns null. The lookup happens in handleException, and only when fine location
 * permission has been granted; otherwise nothing is done.
 */
package com.alsanix.android.server.job;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.alsanix.android.core.MYTApplication;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTGetUserLocationJob extends JSABackgroundJob.SimpleBackgroundJob<Void> {
    @Override
    public Void handleException(final Context context, final Bundle bundle, final Exception e, final Handler handler, final JSAStoppableProcess stoppableProcess) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

            // The task completes asynchronously, so the model is updated after this method
            // returns, and only if the lookup succeeds; the delivered location may be null and is
            // stored as given.
            Task<Location> locationTask = fusedLocationClient.getLastLocation();

            locationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    MYTApplication.getApplicationModel().setUserLocation(location);
                }
            });
        }

        return null;
    }

    @Override
    public Void execute(final Context context, final Bundle bundle, final Handler handler, final JSAStoppableProcess stoppableProcess) throws Exception {
        return null;
    }
}
