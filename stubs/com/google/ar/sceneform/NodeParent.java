// Stand-in for Sceneform's NodeParent (3D renderer, not served): keeps its children.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public class NodeParent {
    private final ArrayList<Node> children = new ArrayList<>();

    public void addChild(Node child) {
        if (!children.contains(child)) children.add(child);
    }

    public List<Node> getChildren() {
        return children;
    }
}
