// Stand-in for Sceneform ux DragGestureRecognizer (3D renderer, not served).
package com.google.ar.sceneform.ux;

public class DragGestureRecognizer extends BaseGestureRecognizer {
    public DragGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        super(gesturePointersUtility);
    }
}
