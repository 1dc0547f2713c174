// Stand-in for Sceneform ux TwistGestureRecognizer (3D renderer, not served).
package com.google.ar.sceneform.ux;

public class TwistGestureRecognizer extends BaseGestureRecognizer {
    public TwistGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        super(gesturePointersUtility);
    }
}
