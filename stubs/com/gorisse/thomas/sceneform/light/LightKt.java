// Stand-in for the SceneView fork's light.LightKt (3D renderer, not served): numbers the lights it builds.
package com.gorisse.thomas.sceneform.light;

import com.google.android.filament.LightManager;

public final class LightKt {
    private static int nextEntity = 1;

    public static int build(LightManager.Builder builder) {
        return nextEntity++;
    }
}
