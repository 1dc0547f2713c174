/*
 * Keeps its own matrix and pushes it to the view after every change. A pinch scales the matrix
 * about the gesture focus, with currentZoom clamped to [minZoom, maxZoom]. A one-finger drag
 * translates it. Both paths, along with zoomTo and scrollByPixels, end in fixTranslation, which
 * clamps the translation and applies the matrix. currentZoom is tracked separately from the matrix
 * and is assumed to equal its scale. fixTranslation, zoomTo and getScrollPosition use it, together
 * with the drawable's intrinsic size, to express positions as fractions of the image.
 */
package com.welriria.core;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Pinch-zoom and pan image view. Zoom is the absolute scale from image pixels to view pixels;
 * the image is kept covering the view, or centred where it is smaller.
 */
public class TouchImageView extends AppCompatImageView {
    public ImageView.ScaleType scaleType = ImageView.ScaleType.MATRIX;
    /**
     * Every change to this matrix ends in fixTranslation, which is where it is applied to the
     * view.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float currentZoom = 1f;
    private float minZoom = 0.1f;
    private float maxZoom = 4f;
    private final PointF last = new PointF();
    private boolean dragging;

    public TouchImageView(Context context) {
        this(context, null, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fixes the scale type to MATRIX so the drawable is placed only by the image matrix.
        super.setScaleType(ImageView.ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // For example, currentZoom 2, a factor of 3 and maxZoom 4 give zoom 4 and f = 2,
                // so the matrix scales only by the amount the limits allow.
                float zoom = Math.max(minZoom, Math.min(maxZoom, currentZoom * detector.getScaleFactor()));
                float f = zoom / currentZoom;
                currentZoom = zoom;
                // Scaling about the focus keeps the point between the fingers fixed on screen.
                matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
    }

    public void setMaxZoom(float zoom) {
        maxZoom = zoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMinZoom(float zoom) {
        minZoom = zoom;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    /** Keeps the image point at the view centre. */
    public void setZoom(float zoom) {
        PointF pos = getScrollPosition();
        zoomTo(zoom, pos.x, pos.y, scaleType);
    }

    /** Sets the zoom and centres the view on (x, y), given as fractions of the image size. */
    public void zoomTo(float zoom, float x, float y, ImageView.ScaleType type) {
        Drawable d = getDrawable();
        // The zoom is used as given; minZoom and maxZoom are not applied here.
        currentZoom = zoom;
        // setScale drops any translation. The translate step then places the image point at
        // (x·width·zoom, y·height·zoom) on the view centre. For example, a 1000 px view, a 2000 px
        // image, zoom 0.5 and x 0.5 give 500 − 500 = 0.
        matrix.setScale(zoom, zoom);
        if (d != null)
            matrix.postTranslate(getWidth() / 2f - x * d.getIntrinsicWidth() * zoom, getHeight() / 2f - y * d.getIntrinsicHeight() * zoom);
        fixTranslation();
    }

    /** The image point at the view centre, as fractions of the image size. */
    public PointF getScrollPosition() {
        Drawable d = getDrawable();
        // Reports the image centre when there is no drawable with a usable size, which also avoids
        // dividing by zero below.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return new PointF(0.5f, 0.5f);
        float[] pt = {getWidth() / 2f, getHeight() / 2f};
        Matrix inverse = new Matrix();
        // The inverse maps the view centre back to image pixels, and these are then divided into
        // fractions.
        matrix.invert(inverse);
        inverse.mapPoints(pt);
        return new PointF(pt[0] / d.getIntrinsicWidth(), pt[1] / d.getIntrinsicHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger and never during a pinch. last is updated on every
                // move anyway, so the image does not jump when panning resumes.
                if (dragging && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                }
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger of a multi-touch gesture stops panning until the next
                // ACTION_DOWN.
                dragging = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }

    /** Clamps the translation and applies the matrix. */
    void fixTranslation() {
        Drawable d = getDrawable();
        if (d != null) {
            float[] v = new float[9];
            matrix.getValues(v);
            float w = d.getIntrinsicWidth() * currentZoom;
            float h = d.getIntrinsicHeight() * currentZoom;
            // A scaled image that fits is centred. Otherwise tx is clamped to [viewWidth − w, 0]
            // so the image covers the view. For example, view 1000 and w 1500 turn tx 100 into 0
            // and tx −700 into −500.
            float tx = w <= getWidth() ? (getWidth() - w) / 2f : Math.max(getWidth() - w, Math.min(0, v[Matrix.MTRANS_X]));
            float ty = h <= getHeight() ? (getHeight() - h) / 2f : Math.max(getHeight() - h, Math.min(0, v[Matrix.MTRANS_Y]));
            // Posting the difference sets the translation exactly to (tx, ty) and leaves the scale
            // untouched.
            matrix.postTranslate(tx - v[Matrix.MTRANS_X], ty - v[Matrix.MTRANS_Y]);
        }
        // Applied even without a drawable, so MapView's setImageMatrix still redraws and notifies
        // its listener.
        setImageMatrix(matrix);
    }

    /** Moves the view by (dx, dy) view pixels. */
    void scrollByPixels(float dx, float dy) {
        // This translation is also clamped, so a scroll can stop short at the image edges.
        matrix.postTranslate(dx, dy);
        fixTranslation();
    }
}
