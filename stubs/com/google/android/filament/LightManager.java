// Stand-in for Filament's LightManager (3D renderer, not served): a builder that holds a light's settings.
package com.google.android.filament;

public class LightManager {
    public enum Type { SUN }

    /**
     * Lacks Filament's build(engine, entity), so no light is ever created.
     */
    public static class Builder {
        public final Type type;
        public float intensity;
        public final float[] direction = new float[3];
        public boolean castShadows;

        public Builder(Type type) {
            this.type = type;
        }

        public Builder intensity(float intensity) {
            this.intensity = intensity;
            return this;
        }

        public Builder direction(float x, float y, float z) {
            direction[0] = x;
            direction[1] = y;
            direction[2] = z;
            return this;
        }

        public Builder castShadows(boolean enable) {
            castShadows = enable;
            return this;
        }
    }
}
