// Stand-in for Filament's Engine (3D renderer, not served).
package com.google.android.filament;

public class Engine {
}
