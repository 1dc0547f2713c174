// Stand-in for Sceneform's rendering.Renderable (3D renderer, not served).
package com.google.ar.sceneform.rendering;

public class Renderable {
}
