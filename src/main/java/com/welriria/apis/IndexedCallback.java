package com.welriria.apis;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Scene;

/**
 * Scene touch listener of the 3D map (kind 3): a finished touch shows or hides the bars. The touch
 * is never consumed, so the map gestures still get it.
 */
public final class IndexedCallback implements Scene.OnTouchListener {
    public final TrackMap3DFragment target;
    public final int kind;

    public IndexedCallback(TrackMap3DFragment target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public boolean onSceneTouched(HitTestResult hitTestResult, MotionEvent motionEvent) {
        if (kind == 3 && motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
            target.activity.toggleBars();
        return false;
    }
}
