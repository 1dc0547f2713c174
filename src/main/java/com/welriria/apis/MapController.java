package com.welriria.apis;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.ux.RotationController;
import com.google.ar.sceneform.ux.ScaleController;
import com.google.ar.sceneform.ux.TransformableNode;
import com.google.ar.sceneform.ux.TransformationSystem;

import java.util.ArrayList;

import plist.Dictionary;

public final class MapController extends TransformableNode {

	public final ArrayList controllers;
	public final TransformationSystem mapContext;

	public double latitude;
	public double longitude;
	public float panX;
	public float panY;

	public final ScaleController scaleHandler;
	public final RotationController rotationHandler;

	public MapController(Dictionary map, final TransformationSystem mapContext)
	{
		super(mapContext);
		this.controllers = new ArrayList();
		this.mapContext = mapContext;

		// activate checks the handlers in controllers. If any of them is transforming, switching
		// away from this map is refused.
		this.controllers.add(getTranslationController());

		ScaleController scaleHandler = getScaleController();
		scaleHandler.setMinScale(0.75F);
		scaleHandler.setMaxScale(1.75F);
		scaleHandler.setSensitivity(0.75F);
		scaleHandler.setElasticity(0.15F);

		this.controllers.add (this.scaleHandler = scaleHandler);

		RotationController rotationHandler = getRotationController();
		rotationHandler.setRotationRateDegrees(2.5F);

		this.controllers.add (this.rotationHandler = rotationHandler);

		// The two touch handlers are not added to controllers, so activate never checks them. The
		// second one gets a new recognizer added to mapContext.
		MapTouchHandler orbitHandler = new MapTouchHandler(this, mapContext.getDragRecognizer(), 1);
		orbitHandler.sensitivity = 0.1F;
		orbitHandler.map = this;

		final gestures.TwoFingerDragRecognizer twoFingerRecognizer = new gestures.TwoFingerDragRecognizer (mapContext.getGesturePointersUtility(), 3);
		mapContext.addGestureRecognizer(twoFingerRecognizer);

		MapTouchHandler panHandler = new MapTouchHandler(this, twoFingerRecognizer, 0);
		panHandler.sensitivity = 0.01F;
		panHandler.map = this;

		this.latitude = map.getFloat("viewLatitude");
		// The stored longitude has the opposite sign of viewLongitude, e.g. 30 becomes −30.
		this.longitude = -map.getFloat("viewLongitude");

		new Vector3(getLocalPosition());
	}

	// clamps the latitude to 0..90, then rebuilds the view rotation and pan offset
	public static void applyViewTransform (MapController controller) {

		if (controller.latitude < 0.0D)
			controller.latitude = 0.0D;

		if (controller.latitude > 90.0D)
			controller.latitude = 90.0D;

		Vector3 latAxis = Vector3.right();
		Quaternion latBase = Quaternion.axisAngle(latAxis, 0.0F);
		Vector3 lonAxis = Vector3.up();
		Quaternion lonBase = Quaternion.axisAngle(lonAxis, 0.0F);
		Vector3 zAxis = new Vector3();
		zAxis.set(0.0F, 0.0F, 1.0F);
		Quaternion roll = Quaternion.axisAngle(zAxis, 0.0F);
		Quaternion cr = Quaternion.multiply(lonBase, latBase);
		Quaternion rotation = Quaternion.multiply(cr, roll);
		Vector3 axis = Vector3.right();

		float lat = (float)controller.latitude;

		// The latitude and longitude steps are applied in that order, after the zero-angle base
		// rotations.
		Quaternion step = Quaternion.axisAngle(axis, lat);
		rotation = Quaternion.multiply(rotation, step);
		axis = Vector3.up();
		float lon = (float)controller.longitude;
		step = Quaternion.axisAngle(axis, lon);
		rotation = Quaternion.multiply(rotation, step);
		controller.setLocalRotation(rotation);

		float x = controller.panX;
		float y = controller.panY;
		Vector3 pan = new Vector3(x, y, 0.0F);
		controller.setLocalPosition(pan);
	}

	/**
	 * Returns false and changes nothing if the current map has any handler that is transforming.
	 * Otherwise it detaches the current map and attaches this one, even when this one is already
	 * current.
	 */
	public final boolean activate() {

		return this.mapContext.selectNode(this);
	}

}
