// Stand-in for Sceneform's Scene (3D renderer, not served): holds its camera, children and touch listeners.
package com.google.ar.sceneform;

import android.view.MotionEvent;

import java.util.ArrayList;

public class Scene extends NodeParent {
    public interface OnTouchListener {
        boolean onSceneTouched(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    public interface OnPeekTouchListener {
        void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    private final SceneView view;
    private final Camera camera = new Camera();
    private final ArrayList<OnPeekTouchListener> peekListeners = new ArrayList<>();
    private OnTouchListener touchListener;

    Scene(SceneView view) {
        this.view = view;
    }

    public SceneView getView() {
        return view;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    public void addOnPeekTouchListener(OnPeekTouchListener listener) {
        if (!peekListeners.contains(listener)) peekListeners.add(listener);
    }
}
