// Stand-in for Filament's Skybox (3D renderer, not served).
package com.google.android.filament;

public class Skybox {
}
