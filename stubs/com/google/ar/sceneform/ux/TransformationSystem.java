// Stand-in for Sceneform ux TransformationSystem (3D renderer, not served): keeps the recognizers and the selected node.
package com.google.ar.sceneform.ux;

import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

import java.util.ArrayList;

public class TransformationSystem {
    private final GesturePointersUtility gesturePointersUtility;
    private final DragGestureRecognizer dragRecognizer;
    private final PinchGestureRecognizer pinchRecognizer;
    private final TwistGestureRecognizer twistRecognizer;
    private final ArrayList<BaseGestureRecognizer> recognizers = new ArrayList<>();
    private final SelectionVisualizer selectionVisualizer;
    private BaseTransformableNode selectedNode;

    public TransformationSystem(DisplayMetrics displayMetrics, SelectionVisualizer selectionVisualizer) {
        this.selectionVisualizer = selectionVisualizer;
        gesturePointersUtility = new GesturePointersUtility(displayMetrics);
        dragRecognizer = new DragGestureRecognizer(gesturePointersUtility);
        pinchRecognizer = new PinchGestureRecognizer(gesturePointersUtility);
        twistRecognizer = new TwistGestureRecognizer(gesturePointersUtility);
        recognizers.add(dragRecognizer);
        recognizers.add(pinchRecognizer);
        recognizers.add(twistRecognizer);
    }

    public GesturePointersUtility getGesturePointersUtility() {
        return gesturePointersUtility;
    }

    public DragGestureRecognizer getDragRecognizer() {
        return dragRecognizer;
    }

    public PinchGestureRecognizer getPinchRecognizer() {
        return pinchRecognizer;
    }

    public TwistGestureRecognizer getTwistRecognizer() {
        return twistRecognizer;
    }

    public void addGestureRecognizer(BaseGestureRecognizer recognizer) {
        recognizers.add(recognizer);
    }

    public SelectionVisualizer getSelectionVisualizer() {
        return selectionVisualizer;
    }

    public BaseTransformableNode getSelectedNode() {
        return selectedNode;
    }

    /** False while the selected node is being transformed. */
    public boolean selectNode(BaseTransformableNode node) {
        if (selectedNode != null) {
            if (selectedNode.isTransforming()) return false;
            selectionVisualizer.removeSelectionVisual(selectedNode);
            selectedNode = null;
        }
        if (node != null) {
            selectedNode = node;
            selectionVisualizer.applySelectionVisual(node);
        }
        return true;
    }

    /**
     * The hit-test result is dropped here and the recognizers see only the motion event, whereas
     * Sceneform passes both on to them.
     */
    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        for (BaseGestureRecognizer recognizer : recognizers) recognizer.onTouch(motionEvent);
    }
}
