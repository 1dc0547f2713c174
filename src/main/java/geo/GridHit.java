package geo;

import android.graphics.PointF;

import plist.ConfigValue;

/**
 * A position resolved onto one of the resort maps: the map index (-1 when on none) and its pixel
 * point. Kept under "rect" in user and contact dictionaries at run time, so it writes nothing.
 */
public class GridHit extends ConfigValue {
    public int index = -1;
    public PointF point = new PointF();
}
