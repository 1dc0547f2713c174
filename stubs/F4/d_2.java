// Stand-in for the R8-merged Sceneform ux gesture recognizer (3D renderer, not served); kind 3 is the two-finger drag one.
package F4;

import com.google.ar.sceneform.ux.BaseGesture;
import com.google.ar.sceneform.ux.BaseGestureRecognizer;
import com.google.ar.sceneform.ux.GesturePointersUtility;

public final class d_2 extends BaseGestureRecognizer {
    public final int kind;

    public d_2(GesturePointersUtility gesturePointersUtility, int kind) {
        super(gesturePointersUtility);
        this.kind = kind;
    }

    @Override
    protected int pointers() {
        return 2;
    }

    /** Two fingers moving together: their center (i) and its change (j), in pixels. */
    @Override
    protected BaseGesture gesture(float x, float y, float dx, float dy, float dGap) {
        z6.c_2 gesture = new z6.c_2();
        gesture.i.set(x, y, 0);
        gesture.j.set(dx, dy, 0);
        return gesture;
    }
}
