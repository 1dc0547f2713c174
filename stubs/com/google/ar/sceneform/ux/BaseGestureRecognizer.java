// Stand-in for Sceneform ux BaseGestureRecognizer (3D renderer, not served): starts no gestures.
package com.google.ar.sceneform.ux;

public abstract class BaseGestureRecognizer {
    protected final GesturePointersUtility gesturePointersUtility;

    public BaseGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        this.gesturePointersUtility = gesturePointersUtility;
    }
}
