// Stand-in for Sceneform's rendering.EngineInstance (3D renderer, not served): one shared engine.
package com.google.ar.sceneform.rendering;

import com.google.android.filament.Engine;

public class EngineInstance {
    private static final Engine engine = new Engine();

    public static IEngine getEngine() {
        return () -> engine;
    }
}
