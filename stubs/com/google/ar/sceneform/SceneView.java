// Stand-in for Sceneform's SceneView (3D renderer, not served): a plain View holding its scene and renderer; it draws nothing and hands touches to the scene.
package com.google.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.ar.sceneform.rendering.Renderer;

public class SceneView extends View {
    private final Scene scene = new Scene(this);
    private final Renderer renderer = new Renderer();

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Scene getScene() {
        return scene;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scene.dispatchTouchEvent(event);
        return true;
    }

    public void resume() throws Exception {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
