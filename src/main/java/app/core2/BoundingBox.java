package app.core2;

/**
 * Plain mutable holder; nothing enforces min below max.
 */
public final class BoundingBox {
   public double minLatitude;
   public double maxLatitude;
   public double minLongitude;
   public double maxLongitude;
}
