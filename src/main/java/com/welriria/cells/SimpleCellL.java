/*
 * Basic tile on the cell_simple_l layout, filled by the base setTitle and setImage, which leave
 * the unused title view visible.
 */
package com.welriria.cells;

import android.content.Context;

import plist.Dictionary;

public class SimpleCellL extends BaseCell {
    public SimpleCellL(Context ctx) {
        super(ctx);
    }
    public SimpleCellL(Context ctx, Dictionary _dictionary) {
        super(ctx, R.layout.cell_simple_l, _dictionary);

        setTitle();
        setImage();
    }
}
