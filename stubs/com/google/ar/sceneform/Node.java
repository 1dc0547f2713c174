// Stand-in for Sceneform's Node (3D renderer, not served): holds position, rotation, parent and renderable.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    private Vector3 localPosition = new Vector3();
    private Quaternion localRotation = new Quaternion();
    private Vector3 localScale = new Vector3(1, 1, 1);
    private NodeParent parent;
    private Renderable renderable;

    /**
     * Returns the live vector; Sceneform returns a copy.
     */
    public Vector3 getLocalPosition() {
        return localPosition;
    }

    public void setLocalPosition(Vector3 position) {
        localPosition = new Vector3(position);
    }

    public void setLocalRotation(Quaternion rotation) {
        localRotation = rotation;
    }

    /**
     * Old parent keeps the node; Sceneform detaches it first.
     */
    public void setParent(NodeParent parent) {
        this.parent = parent;
        if (parent != null) parent.addChild(this);
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public Vector3 getLocalScale() {
        return localScale;
    }

    public void setLocalScale(Vector3 scale) {
        localScale = new Vector3(scale);
    }

    /** Called once the node is added to the scene. */
    public void onActivate() {
    }
}
