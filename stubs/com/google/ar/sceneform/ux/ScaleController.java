// Stand-in for Sceneform ux ScaleController (3D renderer, not served): holds its limits.
package com.google.ar.sceneform.ux;

public class ScaleController extends BaseTransformationController {
    private float minScale = 0.75f;
    private float maxScale = 1.75f;
    private float sensitivity = 0.75f;
    private float elasticity = 0.15f;

    public ScaleController(BaseTransformableNode node, PinchGestureRecognizer recognizer) {
        super(node, recognizer);
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setElasticity(float elasticity) {
        this.elasticity = elasticity;
    }
}
