/*
 * Handles the result of a geofence request. Success turns off periodic location polling, and
 * failure turns it back on, so exactly one of the two is active.
 */
package app.core2;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class RegionUpdateListener implements OnSuccessListener, OnFailureListener {
    public final LocationGeofenceManager regionManager;

    public RegionUpdateListener(LocationGeofenceManager lgm) {
        regionManager = lgm;
    }

    @Override
    public void onFailure(Exception e) {
        // Without a geofence, polled location fixes are the only way to detect region changes.
        LocationGeofenceManager.geofenceActive = false;
        // resume location polling
        regionManager.requestLocationUpdates();
        Log.d("RTRegionManager", e.toString());
    }

    @Override
    public void onSuccess(Object o) {
        LocationGeofenceManager.geofenceActive = true;
        // remove location polling
        regionManager.locationClient.removeLocationUpdates(regionManager.locationCallback);
        // Clearing the request marks polling as stopped.
        regionManager.locationRequest = null;
    }

}
