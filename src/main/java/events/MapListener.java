package events;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * What a MapView tells the controller showing it.
 */
public interface MapListener {
    // The map was panned or zoomed.
    void mapMoved();

    // Called after the map has drawn; the canvas is in view coordinates.
    void onDelegateDraw(Canvas canvas);

    // A single tap; imagePoint is in map image coordinates.
    void touched(MotionEvent event, PointF imagePoint);
}
