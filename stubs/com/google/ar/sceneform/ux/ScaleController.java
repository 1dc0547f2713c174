// Stand-in for Sceneform ux ScaleController (3D renderer, not served): pinches scale the selected node within its limits.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.math.Vector3;

/**
 * Scale is clamped hard to the limits here and elasticity is never read, unlike Sceneform, where
 * the scale can overshoot the limits and spring back.
 */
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

    @Override
    protected boolean canStartTransformation(BaseGesture gesture) {
        return getTransformableNode().isSelected();
    }

    /** The selected node's scale follows the fingers' gap, within the limits. */
    @Override
    protected void onContinueTransformation(BaseGesture gesture) {
        float scale = Math.max(minScale, Math.min(maxScale, getTransformableNode().getLocalScale().x));
        scale += ((PinchGesture) gesture).getGapDeltaInches() * sensitivity;
        scale = Math.max(minScale, Math.min(maxScale, scale));
        getTransformableNode().setLocalScale(new Vector3(scale, scale, scale));
    }
}
