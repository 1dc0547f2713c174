/*
 * Resets the 3D map camera's projection each time the scene view's layout changes, so the visible
 * area keeps the view's aspect ratio.
 */
package com.welriria.apis;

import android.view.View;

import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.math.Matrix;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final TrackMap3DFragment host;

    public LayoutChangeListener(TrackMap3DFragment host) {
        this.host = host;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int left2, int top2,
                                     int right2, int bottom2) {
        TrackMap3DFragment f = host;

        float width = f.sceneView.getWidth();
        float height = f.sceneView.getHeight();
        // Width always spans 10 units (x scale 0.2), and height spans 10 × ratio. For example,
        // 1080 × 1920 gives ratio 1.778, uscale 8.889 and vscale 0.1125, so y runs from −8.889 to
        // 8.889.
        float ratio = height / width;
        float uscale = 5f * ratio;
        float vscale = 1f / uscale;
        float[] v = { 0.2f, 0.0f, 0.0f, 0.0f,
                 0.0f, vscale, 0.0f, 0.0f,
                 0.0f, 0.0f, -0.001f, 0.0f,
                 0.0f, 0.0f, -1.0f, 1.0f };
        Matrix m = new Matrix(v);
        Camera c = f.sceneView.getScene().getCamera();
        c.setProjectionMatrix(m);
    }
}
