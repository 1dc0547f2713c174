// Stand-in for Filament's View (3D renderer, not served): holds its color grading.
package com.google.android.filament;

public class View {
    private ColorGrading colorGrading;

    public void setColorGrading(ColorGrading colorGrading) {
        this.colorGrading = colorGrading;
    }
}
