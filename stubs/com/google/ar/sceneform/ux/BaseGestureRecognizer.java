// Stand-in for Sceneform ux BaseGestureRecognizer (3D renderer, not served): follows the touches of its number of
// fingers and hands each move, as a gesture, to the controllers that take it up.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;

import java.util.ArrayList;

public abstract class BaseGestureRecognizer {
    protected final GesturePointersUtility gesturePointersUtility;
    final ArrayList<BaseTransformationController> controllers = new ArrayList<>();
    private final ArrayList<BaseTransformationController> active = new ArrayList<>();
    private BaseGesture gesture;
    private boolean tracking;
    private float lastX, lastY, lastGap;

    public BaseGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        this.gesturePointersUtility = gesturePointersUtility;
    }

    /** Fingers the gesture takes. */
    protected int pointers() {
        return 1;
    }

    /** The gesture of one move: center x, y, its change and the change of the gap between two fingers (pixels). */
    protected BaseGesture gesture(float x, float y, float dx, float dy, float dGap) {
        return null;
    }

    void onTouch(MotionEvent event) {
        int count = event.getPointerCount();
        int action = event.getActionMasked();
        float x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i) / count;
            y += event.getY(i) / count;
        }
        float gap = count > 1 ? (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) : 0;
        if (action == MotionEvent.ACTION_MOVE) {
            BaseGesture move = tracking && count == pointers() ? gesture(x, y, x - lastX, y - lastY, gap - lastGap) : null;
            if (move != null && gesture == null) {
                for (BaseTransformationController c : controllers)
                    if (c.isEnabled() && c.canStartTransformation(move)) active.add(c);
                gesture = move;
            }
            if (move != null)
                for (BaseTransformationController c : active) c.continueTransformation(move);
        } else {
            for (BaseTransformationController c : active) c.endTransformation(gesture);
            active.clear();
            gesture = null;
            tracking = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && count == pointers();
        }
        lastX = x;
        lastY = y;
        lastGap = gap;
    }
}
