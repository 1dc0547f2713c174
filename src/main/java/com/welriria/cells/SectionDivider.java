/*
 * Separator placed between a ScrollingCell's children. Its line starts in the section tint, and
 * setSize sets its thickness, as height when scrolling is vertical and as width otherwise.
 */
package com.welriria.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import plist.Dictionary;

import app.core2.MainApplication;

public final class SectionDivider extends SectionBase {

    public final View divider;
    public final boolean vertical;

    public SectionDivider(Context context, Dictionary dict, boolean vertical) {
        super(context, vertical ? R.layout.section_divider : R.layout.section_divider_horz, dict);

        divider = findViewById(R.id.divider);
        divider.setBackgroundColor(tintColor);
        this.vertical = vertical;
    }

    /**
     * Size is in dp: 1 at density 3 gives 3 pixels, and the int cast drops any fraction.
     */
    public void setSize(float size) {
        ViewGroup.LayoutParams params = divider.getLayoutParams();
        if (vertical)
            params.height = (int)(MainApplication.density * size);
        else
            params.width = (int)(MainApplication.density * size);
        divider.setLayoutParams(params);
    }
}
