// Stand-in for Sceneform's math.Matrix (3D renderer, not served): a column-major 4x4 matrix.
package com.google.ar.sceneform.math;

public class Matrix {
    public final float[] data = new float[16];

    public Matrix() {
        android.opengl.Matrix.setIdentityM(data, 0);
    }

    public Matrix(float[] values) {
        System.arraycopy(values, 0, data, 0, 16);
    }
}
