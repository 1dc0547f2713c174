// Stand-in for Sceneform ux BaseTransformableNode (3D renderer, not served).
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

import java.util.ArrayList;

public abstract class BaseTransformableNode extends Node {
    private final TransformationSystem transformationSystem;
    private final ArrayList<BaseTransformationController> controllers = new ArrayList<>();

    public BaseTransformableNode(TransformationSystem transformationSystem) {
        this.transformationSystem = transformationSystem;
    }

    void addTransformationController(BaseTransformationController controller) {
        controllers.add(controller);
    }

    public boolean isTransforming() {
        for (BaseTransformationController c : controllers)
            if (c.isTransforming()) return true;
        return false;
    }

    public boolean isSelected() {
        return transformationSystem.getSelectedNode() == this;
    }

    /** The controllers learn that the node is in the scene. */
    @Override
    public void onActivate() {
        for (BaseTransformationController c : controllers) c.onActivated(this);
    }

    public boolean select() {
        return transformationSystem.selectNode(this);
    }
}
