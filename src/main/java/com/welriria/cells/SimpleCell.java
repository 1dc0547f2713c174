/*
 * Basic tile with one title and an optional icon; the constructor fills both through the
 * overridden setTitle and setImage.
 */
package com.welriria.cells;

import android.content.Context;
import android.widget.TextView;

import plist.Dictionary;

public class SimpleCell extends BaseCell {

    public SimpleCell(Context ctx) {
        super(ctx);
    }

    public SimpleCell(Context ctx, Dictionary _dictionary) {
        super(ctx, R.layout.cell_simple, _dictionary);

        setTitle();
        setImage();
    }

    /**
     * bottomTitle chooses which title view is formatted, and the other one is hidden.
     */
    @Override
    public TextView setTitle() {
        TextView text = dictionary.getBoolean(kHomeCellBottomTitle) ? bottomTitle : title;
        if (dictionary.getBoolean(kHomeCellBottomTitle))
            title.setVisibility(GONE);
        else
            bottomTitle.setVisibility(GONE);
        formatTitle(text, kHomeCellShortName);
        return text;
    }

    /**
     * The icon view is hidden when no image is named.
     */
    @Override
    public void setImage() {
        if (dictionary.getString("image") != null)
            super.setImage();
        else
            imageView.setVisibility(GONE);
    }
}
