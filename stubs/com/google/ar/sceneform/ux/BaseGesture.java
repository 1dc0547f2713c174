// Stand-in for Sceneform ux BaseGesture (3D renderer, not served).
package com.google.ar.sceneform.ux;

public abstract class BaseGesture {
}
