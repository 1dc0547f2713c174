// A drawable trail shape cached in a trail dictionary at run time. It is never parsed and writes nothing.
package plist;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class PathValue extends ConfigValue {
    private static final float POINT_RADIUS = 10;
    public final Path path = new Path();
    /** 0 point, 1 polyline, 2 rectangle. */
    public final int kind;

    /** A polyline through "{x,y}" points. */
    public PathValue(String[] xyPairs) {
        kind = 1;
        for (int i = 0; i < xyPairs.length; i++) {
            String[] xy = xyPairs[i].replaceAll("[{}\\s]", "").split(",");
            float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
    }

    public PathValue(PointF p) {
        kind = 0;
        path.addCircle(p.x, p.y, POINT_RADIUS, Path.Direction.CW);
    }

    public PathValue(RectF r) {
        kind = 2;
        path.addRect(r, Path.Direction.CW);
    }
}
