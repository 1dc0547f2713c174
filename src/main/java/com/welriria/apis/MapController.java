package com.welriria.apis;

import java.util.ArrayList;

import plist.Dictionary;

public final class MapController extends y4.d_2 {

	public final ArrayList layers;
	public final s5.c_2 mapContext;

	public double latitude;
	public double longitude;
	public float panX;
	public float panY;

	public final F4.h_2 tiltHandler;
	public final F4.g_2 zoomHandler;

	public MapController(Dictionary map, final s5.c_2 mapContext)
	{
		this.layers = new ArrayList();
		this.mapContext = mapContext;

		// D is cleared only when z held a different instance.
		if (this != z) {
			D = null;
		}

		z = this;

		// activate checks the handlers in layers. If any of them reports b() as true, switching
		// away from this map is refused.
		this.layers.add(new F4.i_2(this, (F4.d_2) mapContext.c));

		F4.h_2 tiltHandler = new F4.h_2 (this, (F4.d_2) mapContext.d);
		tiltHandler.f = 0.75F;
		tiltHandler.g = 1.75F;
		tiltHandler.h = 0.75F;
		tiltHandler.i = 0.15F;

		this.layers.add (this.tiltHandler = tiltHandler);

		F4.g_2 zoomHandler = new F4.g_2 (this, (F4.d_2) mapContext.e);
		zoomHandler.f = 2.5F;

		this.layers.add (this.zoomHandler = zoomHandler);

		// The two touch handlers are not added to layers, so activate never checks them. The
		// second one gets a new target added to mapContext.f.
		MapTouchHandler panHandler = new MapTouchHandler(this, (F4.d_2) mapContext.c, 1);
		panHandler.sensitivity = 0.1F;
		panHandler.map = this;

		final F4.d_2 zoomHandlerTarget = new F4.d_2 ((Y2.i_2) mapContext.b, 3);
		((ArrayList) mapContext.f).add (zoomHandlerTarget);

		MapTouchHandler zoomHandler2 = new MapTouchHandler(this, zoomHandlerTarget, 0);
		zoomHandler2.sensitivity = 0.01F;
		zoomHandler2.map = this;

		this.latitude = map.getFloat("viewLatitude");
		// The stored longitude has the opposite sign of viewLongitude, e.g. 30 becomes −30.
		this.longitude = -map.getFloat("viewLongitude");

		new C4.c_2(l);
	}

	// clamps the latitude to 0..90, then rebuilds the view rotation and pan offset
	public static void applyViewTransform (MapController controller) {

		if (controller.latitude < 0.0D)
			controller.latitude = 0.0D;

		if (controller.latitude > 90.0D)
			controller.latitude = 90.0D;

		C4.c_2 latAxis = C4.c_2.h();
		C4.b_2 latBase = new C4.b_2(0.0F, latAxis);
		C4.c_2 lonAxis = C4.c_2.m();
		C4.b_2 lonBase = new C4.b_2(0.0F, lonAxis);
		C4.c_2 zAxis = new C4.c_2();
		zAxis.j(0.0F, 0.0F, 1.0F);
		C4.b_2 roll = new C4.b_2(0.0F, zAxis);
		C4.b_2 cr = C4.b_2.c(lonBase, latBase);
		C4.b_2 rotation = C4.b_2.c(cr, roll);
		C4.c_2 axis = C4.c_2.h();

		float lat = (float)controller.latitude;

		// The latitude and longitude steps are applied in that order, after the zero-angle base
		// rotations.
		C4.b_2 step = new C4.b_2(lat, axis);
		rotation = C4.b_2.c(rotation, step);
		axis = C4.c_2.m();
		float lon = (float)controller.longitude;
		step = new C4.b_2(lon, axis);
		rotation = C4.b_2.c(rotation, step);
		controller.o(rotation);

		float x = controller.panX;
		float y = controller.panY;
		C4.c_2 pan = new C4.c_2(x, y, 0.0F);
		controller.n(pan);
	}

	/**
	 * Returns false and changes nothing if the current map has any handler with b() true.
	 * Otherwise it detaches the current map and attaches this one, even when this one is already
	 * current.
	 */
	public final boolean activate() {

		s5.c_2 mapContext = this.mapContext;
		Q5.c_2 qtView = (Q5.c_2)mapContext.g;
		MapController currentMap = (MapController)mapContext.h;
		y4.d_2 qTSurface;

		if (currentMap != null) {

			ArrayList layers = currentMap.layers;

			for (int i = 0; i < layers.size(); ++i)
			{
				if (((F4.b_2)layers.get(i)).b()) {
					return false;
				}
			}

			qTSurface = (y4.d_2) qtView.b;
			qTSurface.l (null);

			mapContext.h = null;
		}

		mapContext.h = this;
		qTSurface = (y4.d_2)qtView.b;
		qTSurface.l (this);

		return true;
	}

}
