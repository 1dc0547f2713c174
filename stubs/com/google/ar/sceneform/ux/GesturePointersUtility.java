// Stand-in for Sceneform ux GesturePointersUtility (3D renderer, not served).
package com.google.ar.sceneform.ux;

import android.util.DisplayMetrics;

public class GesturePointersUtility {
    public final DisplayMetrics displayMetrics;

    public GesturePointersUtility(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }
}
