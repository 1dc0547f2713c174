// Stand-in for Sceneform ux TranslationController (3D renderer, not served).
package com.google.ar.sceneform.ux;

public class TranslationController extends BaseTransformationController {
    public TranslationController(BaseTransformableNode node, DragGestureRecognizer recognizer) {
        super(node, recognizer);
    }
}
