// Stand-in for Sceneform's Scene (3D renderer, not served): holds its camera, children and touch listeners, and hands touches to them.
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

    @Override
    public void addChild(Node child) {
        super.addChild(child);
        // Re-adding a present child runs onActivate again; Sceneform activates once.
        child.onActivate();
    }

    /** Peek listeners see every touch first, then the touch listener. */
    void dispatchTouchEvent(MotionEvent motionEvent) {
        // Always an empty result; Sceneform hit-tests the scene's nodes.
        HitTestResult hit = new HitTestResult();
        for (OnPeekTouchListener listener : peekListeners) listener.onPeekTouch(hit, motionEvent);
        if (touchListener != null) touchListener.onSceneTouched(hit, motionEvent);
    }

    public void addOnPeekTouchListener(OnPeekTouchListener listener) {
        if (!peekListeners.contains(listener)) peekListeners.add(listener);
    }
}
