// Stand-in for Filament's IndirectLight (3D renderer, not served).
package com.google.android.filament;

public class IndirectLight {
}
