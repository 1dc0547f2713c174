package app.core2;

/**
 * One point of a map's interpolation grid: its grid position and the map pixel it falls on.
 */
public final class BoundingBox {
   public double gridX;
   public double gridY;
   public double mapX;
   public double mapY;
}
