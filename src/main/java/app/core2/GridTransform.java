package app.core2;

import android.graphics.RectF;

/**
 * Affine grid-to-map-pixel transform of a map without an interpolation grid; rotation in radians.
 */
public final class GridTransform {
    public RectF mapRect;
    public double rotation;
    public double originX;
    public double originY;
    public double hPixelsPerMeter;
    public double vPixelsPerMeter;
    public double basePointX;
    public double basePointY;
}
