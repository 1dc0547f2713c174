/*
 * Wraps the loaded model in a MapController attached to the fragment's scene, with the camera
 * placed at z 500. The peek touch listener and the controller share one TransformationSystem.
 * Rotation is switched off and scaling is bounded. A single sun is the only light, with no skybox,
 * and the colour output uses linear tone mapping.
 */
package com.welriria.apis;

import android.util.DisplayMetrics;

import com.google.android.filament.ColorGrading;
import com.google.android.filament.Engine;
import com.google.android.filament.LightManager;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.EngineInstance;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.ux.BaseTransformationController;
import com.google.ar.sceneform.ux.FootprintSelectionVisualizer;
import com.google.ar.sceneform.ux.ScaleController;
import com.google.ar.sceneform.ux.TransformationSystem;
import com.gorisse.thomas.sceneform.light.LightKt;

import java.util.ArrayList;
import java.util.function.Consumer;

// Sets up the 3D map scene, camera and lighting once the renderable is available
public final class SceneConsumer implements Consumer {
    public final TrackMap3DFragment host;

    public SceneConsumer(TrackMap3DFragment host) {
        this.host = host;
    }

    @Override
    public void accept(Object obj) {
        // Cast without a check, so the consumer must only be given a ModelRenderable.
        ModelRenderable renderable = (ModelRenderable) obj;
        final TrackMap3DFragment fragment = this.host;
        DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
        // This TransformationSystem is shared with the peek listener below, so the gestures it
        // detects drive this controller.
        TransformationSystem transformationSystem = new TransformationSystem(metrics, new FootprintSelectionVisualizer());
        MapController controller = new MapController(fragment.gltfMaps, transformationSystem);
        Camera camera = fragment.sceneView.getScene().getCamera();
        Vector3 position = new Vector3(0f, 0f, 500f);
        // Placed 500 units along +Z; a Sceneform camera looks along −Z, toward the origin.
        camera.setLocalPosition(position);

        controller.setRenderable(renderable);

        fragment.sceneView.getScene().addChild(controller);
        controller.activate();

        Scene scene = fragment.sceneView.getScene();
        MapHolder peekListener = new MapHolder(transformationSystem);
        // Peek listeners receive each touch before the scene dispatches it to nodes.
        scene.addOnPeekTouchListener(peekListener);

        ScaleController scaleController = controller.getScaleController();
        // Pinch scaling is clamped between 0.05 and 0.5, with sensitivity 0.2.
        scaleController.setMinScale(0.05f);
        scaleController.setMaxScale(0.5f);
        scaleController.setSensitivity(0.2f);

        BaseTransformationController rotationController = controller.getRotationController();
        // Rotation gestures are ignored, so the map keeps its orientation.
        rotationController.setEnabled(false);

        LightManager.Builder builder = new LightManager.Builder(LightManager.Type.SUN);
        builder.intensity(150000f);
        // The light travels along −Z, the same way the camera looks, and shadows are off.
        builder.direction(0.0f, 0.0f, -1.0f);
        builder.castShadows(false);
        Integer sunLight = LightKt.build(builder);
        fragment.sceneView.getRenderer().setMainLight(sunLight);
        // Clearing the indirect light and the skybox leaves the sun as the only light and draws no
        // skybox behind the map.
        fragment.sceneView.getRenderer().getFilamentScene().setIndirectLight(null);
        fragment.sceneView.getRenderer().getFilamentScene().setSkybox(null);

        ColorGrading.Builder gradingBuilder = new ColorGrading.Builder();
        gradingBuilder.contrast(1f);
        gradingBuilder.toneMapping(ColorGrading.ToneMapping.LINEAR);
        ColorGrading colorGrading = gradingBuilder.build(EngineInstance.getEngine().getFilamentEngine());
        fragment.sceneView.getRenderer().getFilamentView().setColorGrading(colorGrading);
    }
}
