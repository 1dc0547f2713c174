// Stand-in for Sceneform's HitTestResult (3D renderer, not served).
package com.google.ar.sceneform;

public class HitTestResult {
}
