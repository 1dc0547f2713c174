package geo;

import android.location.Location;

/**
 * A position in degrees (WGS-84), as a fix gives it and as day logs store it; the map grids and
 * transforms take these values as their x (latitude) and y (longitude).
 */
public class GeoPoint {
    public double latitude;
    public double longitude;

    public GeoPoint() {
    }

    public GeoPoint(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }
}
