package com.welriria.app;

import A3.b_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.internal.location.zzek;

import java.util.ArrayList;
import java.util.List;

import r3.j;

import app.core2.LocationGeofenceManager;
import app.core2.MainApplication;
import app.core2.PushwooshManager;

public class RegionManager$RegionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {    // geofencing intent
        b_2 event = null;
        if (intent != null) {
            // A value of -1 means the intent carried no error code.
            int errorCode = intent.getIntExtra("gms_error_code", -1);
            int transition = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
            // Only the geofence transitions enter (1), exit (2) and dwell (4) are kept; any other
            // value becomes -1.
            if (transition != 1 && transition != 2 && transition != 4) transition = -1;
            ArrayList<?> serializedList = (ArrayList<?>) intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
            ArrayList<zzek> geofences = null;
            if (serializedList != null) {
                geofences = new ArrayList<>(serializedList.size());
                int size = serializedList.size();
                for (int i = 0; i < size; i++) {
                    // Each list entry is a marshalled Parcel held as a byte array.
                    byte[] bytes = (byte[]) serializedList.get(i);
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(bytes, 0, bytes.length);
                    // unmarshall leaves the position at the end, so it is rewound before reading.
                    parcel.setDataPosition(0);
                    zzek geofence = zzek.CREATOR.createFromParcel(parcel);
                    parcel.recycle();
                    geofences.add(geofence);
                }
            }
            Location triggeringLocation = (Location) intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");
            // No event is built when there is neither a geofence list nor an error code, which
            // leads to geofencing being marked inactive.
            if (geofences != null || errorCode != -1) {
                event = new b_2(errorCode, transition, geofences, 5);
            }
        }
        if (event != null && event.b == -1) {
            int transition = event.c;
            if (transition == 1 || transition == 2) {      // enter or exit
                for (j g : (List<j>) event.d) {
                    // A localRegion entry only records the transition, and pushes the base
                    // distance tag outside cloud mode. It never changes run tracking.
                    if( g.getRequestId().equals("localRegion")) {
                        LocationGeofenceManager.geofenceState = transition;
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
