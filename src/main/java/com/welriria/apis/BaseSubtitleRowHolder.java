/*
 * Inflates subtitle_cell through the controller's inflater for the base holder, then looks up the
 * title, icon and accessory views once so subclasses can fill them in bind.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Subclasses rely on subtitle_cell containing titleTextView, iconImageView and accessoryImageView.
 * A missing ID leaves that field null.
 */
public abstract class BaseSubtitleRowHolder extends BaseRowHolder {

    public final SectionedListController adapter;
    public final TextView titleView;
    public final ImageView iconView;
    public final ImageView accessoryView;

    public BaseSubtitleRowHolder(SectionedListController adapter) {
        // The false argument leaves attaching to the recycler view, which only supplies layout
        // parameters here.
        super(adapter, adapter.vInflater.inflate(R.layout.subtitle_cell, adapter.recyclerView, false));

        this.adapter = adapter;
        final View view = this.itemView;

        this.titleView = view.findViewById(R.id.titleTextView);

        this.iconView = view.findViewById(R.id.iconImageView);
        this.accessoryView = view.findViewById(R.id.accessoryImageView);
    }
}
