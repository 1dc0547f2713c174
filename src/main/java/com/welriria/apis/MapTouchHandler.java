package com.welriria.apis;

import android.os.Handler;
import android.os.Looper;

/**
 * Kind 1 drags latitude/longitude, kind 0 drags panX/panY. Both act only on the map field set
 * after construction.
 */
public final class MapTouchHandler extends F4.b_2 {
	public MapController map;
	public float sensitivity;
	public final int kind;

	public MapTouchHandler(MapController mapController, F4.d_2 target, int kind) {
		super(mapController, target);

		this.kind = kind;
	}

	@Override
	public final boolean a(F4.a_2 event) {
		// Returns true only while this handler's map is the one set in mapContext.h.
		switch (this.kind) {
		case 0:
			z6.c_2 twoDof = (z6.c_2) event;
			MapController controller1 = this.map;
			return (MapController) controller1.mapContext.h == controller1;
		default:
			MapController controller0 = this.map;
			F4.c_2 twoDofEvent = (F4.c_2) event;
			return (MapController) controller0.mapContext.h == controller0;
		}
	}

	@Override
	public final void c() {
		switch (this.kind) {
		case 0:
			this.g();
			// Posting with a zero delay runs the runnable after the current main-loop work rather
			// than inline.
			new Handler(Looper.getMainLooper())
					.postDelayed(new DeferredRunnable(this, 1), 0L);
			break;
		default:
			this.g();
			new Handler(Looper.getMainLooper())
					.postDelayed(new DeferredRunnable(this, 2), 0L);
			break;
		}
	}

	@Override
	public final void d(F4.a_2 event) {
		switch (this.kind) {
		case 0:
			z6.c_2 twoDof = (z6.c_2) event;
			new C4.c_2(twoDof.i);
			C4.c_2 delta = new C4.c_2(twoDof.j);
			MapController controller1 = this.map;
			// The y delta is subtracted. At 0.01, a delta of (10, 20) gives panX +0.1 and panY
			// −0.2.
			controller1.panX += delta.a * this.sensitivity;
			controller1.panY -= delta.b * this.sensitivity;
			MapController.applyViewTransform(controller1);
			break;
		default:
			F4.c_2 twoDofEvent = (F4.c_2) event;
			float dy = new C4.c_2(twoDofEvent.i).b * this.sensitivity;
			float dx = new C4.c_2(twoDofEvent.i).a * this.sensitivity;
			MapController controller0 = this.map;
			// At 0.1, a delta of (10, 20) adds 2 to latitude and 1 to longitude.
			// applyViewTransform then clamps the latitude.
			controller0.latitude += dy;
			controller0.longitude += dx;
			MapController.applyViewTransform(controller0);
			break;
		}
	}

	@Override
	public final void e(F4.a_2 event) {
		switch (this.kind) {
		case 0:
			z6.c_2 twoDofEvent = (z6.c_2) event;
			break;
		default:
			F4.c_2 twoDofEvent0 = (F4.c_2) event;
			break;
		}
	}
}
