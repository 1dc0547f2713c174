/*
 * Turns drag gestures into map view changes for a MapController: kind 0 pans from two-finger
 * drags, and any other kind orbits from one-finger drags by changing latitude and longitude. Each
 * move scales the drag delta by sensitivity, updates the fields on map and calls
 * applyViewTransform to rebuild rotation and position. Gestures start only for the map currently
 * selected, and map must be assigned before any gesture arrives.
 */
package com.welriria.apis;

import android.os.Handler;
import android.os.Looper;

import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.ux.BaseGesture;
import com.google.ar.sceneform.ux.BaseGestureRecognizer;
import com.google.ar.sceneform.ux.BaseTransformationController;
import com.google.ar.sceneform.ux.DragGesture;

public final class MapTouchHandler extends BaseTransformationController {
	public MapController map;
	public float sensitivity;
	public final int kind;

	public MapTouchHandler(MapController mapController, BaseGestureRecognizer target, int kind) {
		super(mapController, target);

		this.kind = kind;
	}

	@Override
	public final boolean canStartTransformation(BaseGesture event) {
		// Returns true only while this handler's map is the one selected in mapContext.
		switch (this.kind) {
		case 0:
			gestures.TwoFingerDragGesture twoDof = (gestures.TwoFingerDragGesture) event;
			MapController controller1 = this.map;
			return (MapController) controller1.mapContext.getSelectedNode() == controller1;
		default:
			MapController controller0 = this.map;
			DragGesture twoDofEvent = (DragGesture) event;
			return (MapController) controller0.mapContext.getSelectedNode() == controller0;
		}
	}

	@Override
	public final void onActivated(Node node) {
		switch (this.kind) {
		case 0:
			// After the base activation a DeferredRunnable is posted to the main looper with zero
			// delay, so it runs after the current message finishes rather than inside this call.
			super.onActivated(node);
			new Handler(Looper.getMainLooper())
					.postDelayed(new DeferredRunnable(this, 1), 0L);
			break;
		default:
			super.onActivated(node);
			new Handler(Looper.getMainLooper())
					.postDelayed(new DeferredRunnable(this, 2), 0L);
			break;
		}
	}

	@Override
	public final void onContinueTransformation(BaseGesture event) {
		switch (this.kind) {
		case 0:
			gestures.TwoFingerDragGesture twoDof = (gestures.TwoFingerDragGesture) event;
			new Vector3(twoDof.position);
			Vector3 delta = new Vector3(twoDof.delta);
			MapController controller1 = this.map;
			// x is added but y is subtracted, so vertical pan runs opposite to the delta's y; e.g.
			// sensitivity 0.01 and delta (50, 20) give panX +0.5 and panY −0.2.
			controller1.panX += delta.x * this.sensitivity;
			controller1.panY -= delta.y * this.sensitivity;
			MapController.applyViewTransform(controller1);
			break;
		default:
			DragGesture twoDofEvent = (DragGesture) event;
			float dy = new Vector3(twoDofEvent.getDelta()).y * this.sensitivity;
			float dx = new Vector3(twoDofEvent.getDelta()).x * this.sensitivity;
			MapController controller0 = this.map;
			// Vertical drag changes latitude, which applyViewTransform then clamps to 0..90; e.g.
			// delta y 30 at sensitivity 0.1 adds 3 degrees.
			controller0.latitude += dy;
			controller0.longitude += dx;
			MapController.applyViewTransform(controller0);
			break;
		}
	}

	@Override
	public final void onEndTransformation(BaseGesture event) {
		switch (this.kind) {
		case 0:
			gestures.TwoFingerDragGesture twoDofEvent = (gestures.TwoFingerDragGesture) event;
			break;
		default:
			DragGesture twoDofEvent0 = (DragGesture) event;
			break;
		}
	}
}
