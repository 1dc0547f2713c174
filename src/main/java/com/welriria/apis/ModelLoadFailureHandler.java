package com.welriria.apis;

import android.util.Log;

import java.util.function.Function;

/**
 * The app's failure handler for a model load (kind 10): the error is logged and the 3D map stays
 * empty.
 */
public final class ModelLoadFailureHandler implements Function<Throwable, Void> {
    public final int kind;

    public ModelLoadFailureHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public Void apply(Throwable throwable) {
        Log.e("TrackMap3DFragment", "Unable to load the 3D map", throwable);
        return null;
    }
}
