package com.welriria.apis;

import android.util.DisplayMetrics;

import com.google.android.filament.ColorGrading;
import com.google.android.filament.Engine;
import com.google.android.filament.LightManager;
import com.google.ar.sceneform.rendering.EngineInstance;

import java.util.ArrayList;
import java.util.function.Consumer;

// Sets up the 3D map scene, camera and lighting once the renderable is available
public final class SceneConsumer implements Consumer {
    public final TrackMap3DFragment host;

    public SceneConsumer(TrackMap3DFragment h) {
        this.host = h;
    }

    @Override
    public void accept(Object obj) {
        com.google.ar.sceneform.rendering.S renderable = (com.google.ar.sceneform.rendering.S) obj;
        final TrackMap3DFragment fragment = this.host;
        DisplayMetrics d = fragment.getResources().getDisplayMetrics();
        s5.c_2 sizeController = new s5.c_2(d, new Q5.c_2(8));
        MapController controller = new MapController(fragment.gltfMaps, sizeController);
        y4.b_2 camera = fragment.sceneView.getScene().g;
        C4.c_2 position = new C4.c_2(0f, 0f, 500f);
        // The camera must not be driven by the ARCore pose. This check throws before anything in
        // the scene is changed.
        if (camera.J)
            throw new UnsupportedOperationException("Camera's position cannot be changed, it is controller by the ARCore camera pose.");

        camera.j.k(position);
        camera.j(63, camera);
        C4.a_2.d(camera.h(), camera.E);

        E4.a_2.a();
        com.google.ar.sceneform.rendering.b0_2 binding = controller.x;
        // The binding is replaced only when the renderable differs from the bound one. The old
        // binding is released and its resource data evicted before the new one is attached.
        if (binding == null || binding.b != renderable) {
            if (binding != null) {
                binding.b();
                com.google.ar.sceneform.rendering.j renderableData = binding.b.a;
                if (renderableData instanceof com.google.ar.sceneform.rendering.f0_2)
                    ((com.google.ar.sceneform.rendering.f0_2) renderableData).c.evictResourceData();
                controller.x = null;
            }
            if (renderable != null) {
                com.google.ar.sceneform.rendering.b0_2 nrb =
                        new com.google.ar.sceneform.rendering.b0_2(controller, renderable);
                if (controller.u) {
                    y4.g_2 arscene = controller.f_3;
                    if (arscene != null) {
                        if (arscene == null) {
                            throw new IllegalStateException("Unable to get Renderer.");
                        }
                        com.google.ar.sceneform.rendering.g0 renderer = arscene.g().getRenderer();
                        renderer.getClass();
                        nrb.a(renderer);
                    }
                }
                controller.x = nrb;
                controller.w = renderable.i.a;
            } else {
                controller.w = 0;
            }
            controller.k();
        }

        fragment.sceneView.getScene().b(controller);
        controller.s();

        y4.g_2 scene = fragment.sceneView.getScene();
        MapHolder consumer = new MapHolder(sizeController);
        ArrayList listeners = (ArrayList) scene.i.e;
        if (!listeners.contains(consumer))
            listeners.add(consumer);

        F4.h_2 tiltHandler = controller.G;
        tiltHandler.f = 0.05f;
        tiltHandler.g = 0.5f;
        tiltHandler.h = 0.2f;

        F4.b_2 zoomHandler = controller.H;
        zoomHandler.d = false;
        zoomHandler.g();

        // A single sun light points down the negative z axis and casts no shadows. Indirect light
        // and the skybox are removed, so the sun alone lights the map.
        LightManager.Builder builder = new LightManager.Builder(LightManager.Type.SUN);
        builder.intensity(150000f);
        builder.direction(0.0f, 0.0f, -1.0f);
        builder.castShadows(false);
        Integer sunLight = q6.e_2.a(builder);
        fragment.sceneView.getRenderer().c(sunLight);
        fragment.sceneView.getRenderer().p.setIndirectLight(null);
        fragment.sceneView.getRenderer().p.setSkybox(null);

        // Linear tone mapping with a contrast of 1 leaves scene colors without a tone curve.
        ColorGrading.Builder builder2 = new ColorGrading.Builder();
        builder2.contrast(1f);
        builder2.toneMapping(ColorGrading.ToneMapping.LINEAR);
        // Filament objects must belong to the Engine that renders the view, so the color grading
        // is built on the shared engine instance.
        ColorGrading colorGrading = builder2.build((Engine) EngineInstance.a().b);
        fragment.sceneView.getRenderer().l.setColorGrading(colorGrading);

        return;
    }
}
