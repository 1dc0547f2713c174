// Stand-in for the R8-merged Sceneform ux gesture recognizer (3D renderer, not served); kind 3 is the two-finger drag one.
package F4;

import com.google.ar.sceneform.ux.BaseGestureRecognizer;
import com.google.ar.sceneform.ux.GesturePointersUtility;

public final class d_2 extends BaseGestureRecognizer {
    public final int kind;

    public d_2(GesturePointersUtility gesturePointersUtility, int kind) {
        super(gesturePointersUtility);
        this.kind = kind;
    }
}
