package app.core2;

import geo.GeoPoint;

/**
 * One triangle's interpolated map point and its weight.
 */
public final class InterpolationResult {
    public GeoPoint point;
    public double weight;
}
