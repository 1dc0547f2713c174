// Stand-in for Sceneform ux DragGestureRecognizer (3D renderer, not served): one finger moving, in pixels.
package com.google.ar.sceneform.ux;

public class DragGestureRecognizer extends BaseGestureRecognizer {
    public DragGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        super(gesturePointersUtility);
    }

    @Override
    protected BaseGesture gesture(float x, float y, float dx, float dy, float dGap) {
        return new DragGesture(dx, dy);
    }
}
