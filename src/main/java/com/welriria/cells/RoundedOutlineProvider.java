/*
 * Gives a cell a rounded-rectangle outline the size of the cell, with the dp radius converted by
 * display density: radius 8 at density 2 gives 16-pixel corners. The size is read at each outline
 * query.
 */
package com.welriria.cells;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import app.core2.MainApplication;

public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public final BaseCell cell;
    public final float radius;

    public RoundedOutlineProvider(BaseCell cell, float radius) {
        this.cell = cell;
        this.radius = radius;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        BaseCell c = cell;
        outline.setRoundRect(0, 0, c.getWidth(), c.getHeight(), MainApplication.density * radius);
    }
}
