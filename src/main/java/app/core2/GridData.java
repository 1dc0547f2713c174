package app.core2;

/**
 * The interpolation grid of one map, read from assets/grids: columns x rows cells of spacing
 * (in GeoPoint units), points stored column by column.
 */
public final class GridData {
    public int columns;
    public int rows;
    public double spacing;
    public BoundingBox[] points;
}
