/*
 * Plain section view with only SectionBase's layout and hf colors.
 */
package com.welriria.cells;

import android.content.Context;

import plist.Dictionary;

public final class SectionCell extends SectionBase {
    public SectionCell(Context context, int resID, Dictionary dict) {
        super(context, resID, dict);
    }
}
