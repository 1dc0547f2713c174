/*
 * A zoomable, pannable map view that also converts between image and view coordinates. Single taps
 * are mapped through the inverse image matrix into map image coordinates and passed to
 * mapListener. Each matrix change from the superclass (pinch, drag, centerOn, ensureVisible)
 * passes through setImageMatrix, which redraws the view and sends mapMoved. onDraw lets the
 * listener draw on top in view coordinates. centerOn and ensureVisible work out their offsets in
 * view pixels and pan through scrollByPixels, which still clamps the result.
 */
package com.welriria.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import events.MapListener;

/**
 * Zoomable map (layout id imageview). Taps, moves and draws are reported to mapListener.
 */
public class MapView extends TouchImageView {
    public MapListener mapListener;
    private final GestureDetector gestures;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mapListener != null) {
                    float[] pt = {e.getX(), e.getY()};
                    Matrix inverse = new Matrix();
                    // The image matrix maps image to view, so its inverse takes the tap's view
                    // point back to map image pixels.
                    getImageMatrix().invert(inverse);
                    inverse.mapPoints(pt);
                    mapListener.touched(e, new PointF(pt[0], pt[1]));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps and long presses are detected first, and the event still goes on to the superclass
        // for pinch and pan.
        gestures.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        // Redraws here so that the listener's onDelegateDraw overlay follows every pan and zoom.
        invalidate();
        if (mapListener != null) mapListener.mapMoved();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mapListener != null) mapListener.onDelegateDraw(canvas);
    }

    /** Map image point to view point. */
    public PointF imageToViewPoint(float x, float y) {
        float[] pt = {x, y};
        getImageMatrix().mapPoints(pt);
        return new PointF(pt[0], pt[1]);
    }

    /** Scrolls so the image point (x, y) is at the view centre. */
    public void centerOn(float x, float y) {
        PointF pt = imageToViewPoint(x, y);
        // For a 1000×800 view where the point maps to (700, 300), this scrolls by (-200, 100).
        // Near the image edges fixTranslation may stop it short of the centre.
        scrollByPixels(getWidth() / 2f - pt.x, getHeight() / 2f - pt.y);
    }

    /** Scrolls the least distance that brings the image rect into view. */
    public void ensureVisible(RectF rect) {
        RectF r = new RectF();
        getImageMatrix().mapRect(r, rect);
        // A left edge that is off screen wins, shifting right by -left, so r.left = -30 gives dx =
        // 30. A rect wider than the view therefore ends with its left edge aligned.
        float dx = r.left < 0 ? -r.left : (r.right > getWidth() ? getWidth() - r.right : 0);
        float dy = r.top < 0 ? -r.top : (r.bottom > getHeight() ? getHeight() - r.bottom : 0);
        // Skips the matrix update, and so the mapMoved call, when the rect is already fully in
        // view.
        if (dx != 0 || dy != 0) scrollByPixels(dx, dy);
    }
}
