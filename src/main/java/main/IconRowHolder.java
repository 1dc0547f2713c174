package main;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one row of the tab ("More") list: title, explain text and icon.
 */
public final class IconRowHolder {
    public TextView titleView;
    public TextView detailView;
    public ImageView iconView;
}
