package app.core2;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.List;

import plist.StringValue;
import plist.Dictionary;

/**
 * Tracks whether the device is within localRadius meters of the configured resort point.
 */
public final class RegionLocationCallback extends LocationCallback {
    public final LocationGeofenceManager manager;

    public RegionLocationCallback(LocationGeofenceManager _manager) {
        manager = _manager;
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        Location location;

        final List<Location> locations = locationResult.getLocations();
        int count = locations.size();
        // Only the newest location in the batch is checked.
        location = count > 0 ? locations.get(count - 1) : null;

        if (location != null) {
            ResortSeasonState currentState = MainApplication.storage;
            final Dictionary settings = currentState.settings;
            // The centre is built once from settings "latitude"/"longitude". It copies the fix and
            // then overwrites its coordinates.
            if (currentState.location == null) {
                currentState.location = new Location(location);
                currentState.location.setLatitude(((StringValue) settings.get("latitude")).doubleValue());
                currentState.location.setLongitude(((StringValue) settings.get("longitude")).doubleValue());
            }
            // Distance in meters, truncated to int.
            count = (int) currentState.location.distanceTo(location);
            // 1 = inside the radius, 2 = outside
            final int state = count < manager.localRadius ? 1 : 2;
            // Work happens only on a state change, so the tag update and the stored time (epoch
            // seconds) fire once per crossing.
            if (state != LocationGeofenceManager.regionState) {
                LocationGeofenceManager.regionState = state;
                if (!MainApplication.isCloudMode) PushwooshManager.getInstance().updateBaseDistanceTag();
                AppPrefs.putInt2((int) (location.getTime() / 1000), "lastRegionTime");
            }
            // Run tracking uses a fixed 200 m radius, only in test mode and outside summer.
            if (MainApplication.isTestMode && !MainApplication.storage.summer) {
                boolean inside = count < 200;
                final int trackState = inside ? 1 : 2;
                if (trackState != LocationGeofenceManager.runTrackState) {
                    LocationGeofenceManager.runTrackState = trackState;
                    LocationGeofenceManager.checkRunTracking(manager);
                }
            }
        }
    }
}
