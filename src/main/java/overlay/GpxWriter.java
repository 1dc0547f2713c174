package overlay;

import java.nio.ByteBuffer;

import geo.GeoPoint;
import plist.BinaryData;

/**
 * Reads one packed entry of a day log's logPoints: latitude and longitude (double), elevation in
 * meters (float), time in seconds since 1970 (double) and the distance covered so far that day
 * in 1/32 m (int). AppContext writes the entries in this layout.
 */
public final class GpxWriter {
    public final GeoPoint point = new GeoPoint();
    public double elevation;
    public double time;
    public int distance;

    // The values of the previous point are replaced, so one reader can walk a whole track.
    public void read(BinaryData packed) {
        ByteBuffer buffer = ByteBuffer.wrap(packed.bytes);
        point.latitude = buffer.getDouble();
        point.longitude = buffer.getDouble();
        elevation = buffer.getFloat();
        time = buffer.getDouble();
        distance = buffer.getInt();
    }
}
