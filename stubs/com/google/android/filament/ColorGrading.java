// Stand-in for Filament's ColorGrading (3D renderer, not served): holds its settings.
package com.google.android.filament;

public class ColorGrading {
    public enum ToneMapping { LINEAR }

    public final float contrast;
    public final ToneMapping toneMapping;

    ColorGrading(float contrast, ToneMapping toneMapping) {
        this.contrast = contrast;
        this.toneMapping = toneMapping;
    }

    public static class Builder {
        private float contrast = 1f;
        private ToneMapping toneMapping;

        public Builder contrast(float contrast) {
            this.contrast = contrast;
            return this;
        }

        public Builder toneMapping(ToneMapping toneMapping) {
            this.toneMapping = toneMapping;
            return this;
        }

        /**
         * Ignores engine; Filament creates the native grading through it.
         */
        public ColorGrading build(Engine engine) {
            return new ColorGrading(contrast, toneMapping);
        }
    }
}
