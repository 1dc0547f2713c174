// Stand-in for Sceneform ux FootprintSelectionVisualizer (3D renderer, not served): moves its footprint node to the selection.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

public class FootprintSelectionVisualizer implements SelectionVisualizer {
    private final Node footprintNode = new Node();

    @Override
    public void applySelectionVisual(BaseTransformableNode node) {
        footprintNode.setParent(node);
    }

    @Override
    public void removeSelectionVisual(BaseTransformableNode node) {
        footprintNode.setParent(null);
    }
}
