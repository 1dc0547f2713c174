// Stand-in for Sceneform ux BaseTransformationController (3D renderer, not served); a controller takes up the gestures of its recognizer that it can start.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

public abstract class BaseTransformationController {
    private final BaseTransformableNode transformableNode;
    private final BaseGestureRecognizer gestureRecognizer;
    private boolean enabled = true;
    private boolean transforming;

    public BaseTransformationController(BaseTransformableNode transformableNode, BaseGestureRecognizer gestureRecognizer) {
        this.transformableNode = transformableNode;
        this.gestureRecognizer = gestureRecognizer;
        transformableNode.addTransformationController(this);
        gestureRecognizer.controllers.add(this);
    }

    public BaseTransformableNode getTransformableNode() {
        return transformableNode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isTransforming() {
        return transforming;
    }

    public void onActivated(Node node) {
    }

    /**
     * This always returns false here, so a subclass that does not override it never takes up a
     * gesture; in Sceneform this method is abstract.
     */
    protected boolean canStartTransformation(BaseGesture gesture) {
        return false;
    }

    protected void onContinueTransformation(BaseGesture gesture) {
    }

    protected void onEndTransformation(BaseGesture gesture) {
    }

    void continueTransformation(BaseGesture gesture) {
        transforming = true;
        onContinueTransformation(gesture);
    }

    void endTransformation(BaseGesture gesture) {
        transforming = false;
        onEndTransformation(gesture);
    }
}
