// Stand-in for Sceneform ux PinchGestureRecognizer (3D renderer, not served).
package com.google.ar.sceneform.ux;

public class PinchGestureRecognizer extends BaseGestureRecognizer {
    public PinchGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        super(gesturePointersUtility);
    }
}
