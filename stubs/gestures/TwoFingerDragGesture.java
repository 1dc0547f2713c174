// Stand-in for the two-finger drag gesture of the 3D renderer's gesture set (not served).
package gestures;

import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.ux.BaseGesture;

public final class TwoFingerDragGesture extends BaseGesture {
    public final Vector3 position = new Vector3();
    public final Vector3 delta = new Vector3();
}
