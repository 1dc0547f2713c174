package app.core2;

import android.graphics.drawable.ColorDrawable;

import callbacks.FormHolder;

public abstract class DrawableDefaults implements FormHolder {

    public static final int defaultValue;

    static {
        defaultValue = 0;
        // Reading this field makes sure MainApplication's static state is initialized
        ColorDrawable drawable = MainApplication.transparentColorDrawable;
    }
}
