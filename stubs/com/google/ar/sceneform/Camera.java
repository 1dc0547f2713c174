// Stand-in for Sceneform's Camera (3D renderer, not served): a node that keeps its projection matrix.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Matrix;

public class Camera extends Node {
    private Matrix projectionMatrix = new Matrix();

    public void setProjectionMatrix(Matrix matrix) {
        projectionMatrix = matrix;
    }
}
