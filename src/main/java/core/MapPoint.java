package core;

import plist.ConfigValue;

/**
 * A lift's basePoint or topPoint in grid coordinates (as GeoPoint), kept in the lift dictionary.
 * A runtime value: it writes nothing.
 */
public class MapPoint extends ConfigValue {
    public double latitude;
    public double longitude;
}
