package com.welriria.apis;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.TransformationSystem;

/**
 * Keeps only the context passed in, fixed after construction. Scene touches are peeked into it
 * so its gestures move the map.
 */
public final class TransformationPeekListener implements Scene.OnPeekTouchListener {
	public final TransformationSystem context;

	public TransformationPeekListener(TransformationSystem context) {
		this.context = context;
	}

	@Override
	public void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
		context.onTouch(hitTestResult, motionEvent);
	}
}
