// Stand-in for Sceneform ux RotationController (3D renderer, not served): holds its rate.
package com.google.ar.sceneform.ux;

public class RotationController extends BaseTransformationController {
    private float rotationRateDegrees = 2.5f;

    public RotationController(BaseTransformableNode node, TwistGestureRecognizer recognizer) {
        super(node, recognizer);
    }

    public void setRotationRateDegrees(float rotationRateDegrees) {
        this.rotationRateDegrees = rotationRateDegrees;
    }
}
