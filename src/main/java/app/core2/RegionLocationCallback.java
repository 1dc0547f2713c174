/*
 * Measures each new location fix against the resort centre from settings. It keeps two shared
 * static states on LocationGeofenceManager, 1 for inside and 2 for outside. The region state uses
 * the manager's localRadius, and a change updates the push tag and saves the fix time. Run
 * tracking uses a fixed 200 m radius and calls checkRunTracking when its state changes.
 */
package app.core2;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.List;

import plist.ConfigNumber;
import plist.Dictionary;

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
        // The last fix in the batch is taken as the newest one.
        location = count > 0 ? locations.get(count - 1) : null;

        if (location != null) {
            ResortSeasonState storage = MainApplication.storage;
            final Dictionary settings = storage.settings;
            if (storage.location == null) {
                // Copying the fix and then setting the resort coordinates builds a Location for
                // the resort centre once and reuses it.
                storage.location = new Location(location);
                storage.location.setLatitude(((ConfigNumber) settings.get("latitude")).doubleValue());
                storage.location.setLongitude(((ConfigNumber) settings.get("longitude")).doubleValue());
            }
            // Distance in metres, truncated to an int; count is reused for it.
            count = (int) storage.location.distanceTo(location);
            // 1 = inside the radius, 2 = outside
            final int state = count < manager.localRadius ? 1 : 2;
            if (state != LocationGeofenceManager.regionState) {
                LocationGeofenceManager.regionState = state;
                if (!MainApplication.isCloudMode) PushwooshManager.getInstance().updateBaseDistanceTag();
                // Stores the fix time in seconds.
                AppPrefs.putInt((int) (location.getTime() / 1000), "lastRegionTime");
            }
            // Run tracking uses a fixed 200 m radius, only where the app has a Tracks page and outside summer.
            if (MainApplication.hasTrackView && !MainApplication.storage.summer) {
                // Example: 150 m gives state 1 and 250 m gives state 2; checkRunTracking runs only
                // on a change.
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
