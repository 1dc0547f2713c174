// Stand-in for the two-finger drag gesture of the 3D renderer's gesture set (not served): i = position, j = delta.
package z6;

import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.ux.BaseGesture;

public final class c_2 extends BaseGesture {
    public final Vector3 i = new Vector3();
    public final Vector3 j = new Vector3();
}
