package com.welriria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.core2.LocationGeofenceManager;
import app.core2.MainApplication;
import app.core2.PushwooshManager;

public class RegionManager$RegionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {    // geofencing intent
        // The event is null without an intent, or when it carries neither a geofence list nor an
        // error code, which leads to geofencing being marked inactive.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event != null && event.getErrorCode() == -1) {
            int transition = event.getGeofenceTransition();
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {      // enter or exit
                for (Geofence g : event.getTriggeringGeofences()) {
                    // A localRegion entry only records the transition, and pushes the base
                    // distance tag outside cloud mode. It never changes run tracking.
                    if( g.getRequestId().equals("localRegion")) {
                        LocationGeofenceManager.regionState = transition;
                        if( !MainApplication.isCloudMode) PushwooshManager.getInstance().updateBaseDistanceTag();
                        continue;
                    }
                    if( g.getRequestId().equals("baseRegion") && LocationGeofenceManager.runTrackState != transition) {    // if a region change, check tracking
                        LocationGeofenceManager.runTrackState = transition;
                        LocationGeofenceManager.checkRunTracking(LocationGeofenceManager.getInstance());
                    }
                }
            }
            // Handled events, including dwell ones, keep geofencing marked active.
            return;
        }
        LocationGeofenceManager.geofenceActive = false;
    }




}
