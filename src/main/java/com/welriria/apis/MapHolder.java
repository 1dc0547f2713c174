package com.welriria.apis;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.TransformationSystem;

/**
 * Keeps only the transformation system passed in, fixed after construction. Scene touches are
 * peeked into it so its gestures move the map.
 */
public final class MapHolder implements Scene.OnPeekTouchListener {
	public final TransformationSystem transformationSystem;

	public MapHolder(TransformationSystem transformationSystem) {
		this.transformationSystem = transformationSystem;
	}

	@Override
	public void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
		transformationSystem.onTouch(hitTestResult, motionEvent);
	}
}
