// Stand-in for Filament's Scene (3D renderer, not served): holds its lighting.
package com.google.android.filament;

public class Scene {
    private IndirectLight indirectLight;
    private Skybox skybox;

    public void setIndirectLight(IndirectLight light) {
        indirectLight = light;
    }

    public void setSkybox(Skybox skybox) {
        this.skybox = skybox;
    }
}
