// Stand-in for Sceneform ux DragGesture (3D renderer, not served).
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.math.Vector3;

public class DragGesture extends BaseGesture {
    private final Vector3 delta;

    DragGesture(float dx, float dy) {
        delta = new Vector3(dx, dy, 0);
    }

    public Vector3 getDelta() {
        return delta;
    }
}
