// Stand-in for Sceneform ux PinchGesture (3D renderer, not served): the change of the gap between two fingers.
package com.google.ar.sceneform.ux;

public class PinchGesture extends BaseGesture {
    private final float gapDeltaInches;

    PinchGesture(float gapDeltaInches) {
        this.gapDeltaInches = gapDeltaInches;
    }

    public float getGapDeltaInches() {
        return gapDeltaInches;
    }
}
