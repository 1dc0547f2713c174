// Stand-in for Sceneform's rendering.IEngine (3D renderer, not served).
package com.google.ar.sceneform.rendering;

import com.google.android.filament.Engine;

public interface IEngine {
    Engine getFilamentEngine();
}
