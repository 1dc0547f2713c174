package tracking;

import android.graphics.PointF;
import android.location.Location;

/**
 * The visible map that AppContext reports fixes, headings and mode changes to.
 */
public interface LocationListener {
    // mapPoint is 0,0 when the fix lies on none of the maps.
    void newPoint(PointF mapPoint, int mapIndex, Location location);

    void newHeading(float heading);

    void runModeChanged(int newMode, int oldMode);
}
