package com.welriria.apis;

import android.view.View;

/**
 * Recomputes the matrix from the scene view's aspect ratio on every layout change.
 */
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
        float ratio = height / width;
        float uscale = 5f * ratio;
        // For a 1000×2000 view, ratio is 2, uscale is 10 and vscale is 0.1. A width of 0 makes
        // ratio infinite and vscale 0.
        float vscale = 1f / uscale;
        float[] v = { 0.2f, 0.0f, 0.0f, 0.0f,
                 0.0f, vscale, 0.0f, 0.0f,
                 0.0f, 0.0f, -0.001f, 0.0f,
                 0.0f, 0.0f, -1.0f, 1.0f };
        C4.a_2 m = new C4.a_2(0);
        float[] u = new float[16];
        m.a = u;
        m.f(v);
        y4.b_2 c = f.sceneView.getScene().g;
        c.F.f(u);
    }
}
