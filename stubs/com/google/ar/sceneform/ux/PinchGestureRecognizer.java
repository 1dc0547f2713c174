// Stand-in for Sceneform ux PinchGestureRecognizer (3D renderer, not served): two fingers moving apart or together.
package com.google.ar.sceneform.ux;

public class PinchGestureRecognizer extends BaseGestureRecognizer {
    public PinchGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        super(gesturePointersUtility);
    }

    @Override
    protected int pointers() {
        return 2;
    }

    @Override
    protected BaseGesture gesture(float x, float y, float dx, float dy, float dGap) {
        return new PinchGesture(dGap / gesturePointersUtility.displayMetrics.xdpi);
    }
}
