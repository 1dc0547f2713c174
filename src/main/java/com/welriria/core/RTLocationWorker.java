package com.welriria.core;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

import app.core2.LocationGeofenceManager;
import app.core2.MainApplication;

/**
 * Hourly work: the last known location goes through the same region check as the fallback
 * location updates, so the base-area prompt also works while the app is not running.
 */
public class RTLocationWorker extends Worker {

    public RTLocationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        LocationGeofenceManager manager = LocationGeofenceManager.getInstance();
        try {
            Location location = Tasks.await(manager.locationClient.getLastLocation());
            if (location != null) {
                LocationResult result = LocationResult.create(Collections.singletonList(location));
                MainApplication.mainHandler.post(() -> manager.locationCallback.onLocationResult(result));
            }
        } catch (Exception e) {
            return Result.failure();
        }
        return Result.success();
    }
}
