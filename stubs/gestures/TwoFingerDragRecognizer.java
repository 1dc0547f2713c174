// Stand-in for the R8-merged Sceneform ux gesture recognizer (3D renderer, not served); kind 3 is the two-finger drag one.
package gestures;

import com.google.ar.sceneform.ux.BaseGesture;
import com.google.ar.sceneform.ux.BaseGestureRecognizer;
import com.google.ar.sceneform.ux.GesturePointersUtility;

public final class TwoFingerDragRecognizer extends BaseGestureRecognizer {
    public final int kind;

    public TwoFingerDragRecognizer(GesturePointersUtility gesturePointersUtility, int kind) {
        super(gesturePointersUtility);
        this.kind = kind;
    }

    @Override
    protected int pointers() {
        return 2;
    }

    /** Two fingers moving together: their center (position) and its change (delta), in pixels. */
    @Override
    protected BaseGesture gesture(float x, float y, float dx, float dy, float dGap) {
        TwoFingerDragGesture gesture = new TwoFingerDragGesture();
        gesture.position.set(x, y, 0);
        gesture.delta.set(dx, dy, 0);
        return gesture;
    }
}
