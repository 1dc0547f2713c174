// Stand-in for the SceneView fork's rendering.Renderer (3D renderer, not served): holds what it is given.
package com.google.ar.sceneform.rendering;

import com.google.android.filament.Scene;
import com.google.android.filament.View;

public class Renderer {
    private final Scene filamentScene = new Scene();
    private final View filamentView = new View();
    private Color clearColor;
    private Integer mainLight;

    public void setClearColor(Color color) {
        clearColor = color;
    }

    public void setMainLight(Integer light) {
        mainLight = light;
    }

    public Scene getFilamentScene() {
        return filamentScene;
    }

    public View getFilamentView() {
        return filamentView;
    }
}
