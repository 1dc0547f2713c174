/*
 * Row holder for a generic item layout whose views are all optional: each is looked up by id and
 * later skipped when the layout lacks it. bind fills the title, subtitle, images, spacer height
 * and colours from a plist item dictionary. For expandable rows, onClick flips the expanded state
 * of the row's section in the shared adapter and reloads that section.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core2.AppUtils;
import app.core2.MainApplication;
import plist.Dictionary;

import java.util.HashMap;

public abstract class ItemHolder extends BaseRowHolder {

    public final SectionedListController adapter;
    /**
     * When set, a click also toggles the section's flag in collapsibleSections after the base
     * handler runs.
     */
    public boolean expandable;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView iconView;
    public final ImageView thumbView;
    public final ImageView secondImageView;
    public final ImageView spacerView;

    public ItemHolder(SectionedListController adapter, int layoutId) {
        super(adapter, adapter.vInflater.inflate(layoutId, adapter.recyclerView, false));

        this.adapter = adapter;
        final View view = this.itemView;

        this.titleView = view.findViewById(R.id.itemTitleTextView);
        this.subtitleView = view.findViewById(R.id.subtitleTextView);
        this.iconView = view.findViewById(R.id.expandImageView);
        this.thumbView = view.findViewById(R.id.thumbImageView);
        this.secondImageView = view.findViewById(R.id.second_imageView);
        this.spacerView = view.findViewById(R.id.spacerImageView);

        // Only layouts that have the expand indicator view get its image; a tintColor in bind
        // later recolours it.
        if (iconView != null)
            iconView.setImageResource(R.drawable.expand_indicator);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (this.expandable) {
            final IndexPath ip = currentRow();
            // No current row means the holder is not bound, so nothing is toggled.
            if (ip == null)
                return;
            final SectionedListController ad = this.adapter;
            // The flag array is indexed by section, so every row of a section shares one state;
            // reloadSection redraws the section after the flip.
            ad.collapsibleSections[ip.section] = !ad.collapsibleSections[ip.section];
            ad.reloadSection(ip.section);
        }
    }

    /**
     * Background, tint and spacer height change only for keys present in the item. When such a key
     * is absent, the view keeps whatever value it had before.
     */
    public final void bind(Dictionary item) {
        final String title = item.getString("title");
        final HashMap map = item.map;

        final TextView titleView = this.titleView;
        titleView.setText(title);

        final View spacerView = this.spacerView;
        if (spacerView != null && map.containsKey("lineHeight")) {
            final ViewGroup.LayoutParams layoutParams = spacerView.getLayoutParams();
            float f = item.getFloat("lineHeight");
            // Converts lineHeight from density-independent units to pixels, rounding to nearest.
            // For example, 10 at density 2.625 gives 26.25 + 0.5 = 26.75, cast to 26.
            layoutParams.height = (int) (f * MainApplication.density + 0.5f);
            spacerView.setLayoutParams(layoutParams);
        }

        final TextView subtitleView = this.subtitleView;
        if (subtitleView != null)
            subtitleView.setText(item.getString("subtitle"));

        final ImageView thumbView = this.thumbView;
        if (thumbView != null) {
            // The thumbnail uses the image key and the second image uses the image1 key, both
            // loaded by drawable name.
            Drawable drawable = MainApplication.getDrawableByName(item.getString("image"));
            thumbView.setImageDrawable(drawable);
        }

        final ImageView secondImageView = this.secondImageView;
        if (secondImageView != null) {
            Drawable drawable = MainApplication.getDrawableByName(item.getString("image1"));
            secondImageView.setImageDrawable(drawable);
        }

        if (map.containsKey("backgroundColor")) {
            final int color = AppUtils.parseColor(item.getString("backgroundColor"));
            this.itemView.setBackgroundColor(color);
        }

        // A tint colours the title, the subtitle and the expand indicator alike, but not the
        // images.
        if (map.containsKey("tintColor")) {
            final int color = AppUtils.parseColor(item.getString("tintColor"));
            titleView.setTextColor(color);
            if (subtitleView != null)
                subtitleView.setTextColor(color);
            if (iconView != null)
                iconView.setColorFilter(color);
        }
    }
}
