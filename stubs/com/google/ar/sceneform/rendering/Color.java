// Stand-in for Sceneform's rendering.Color (3D renderer, not served).
package com.google.ar.sceneform.rendering;

public class Color {
    public final int argb;

    public Color(int argb) {
        this.argb = argb;
    }
}
