/*
 * Shows a banner image chosen by season: "track_banner" unless storage reports summer, where the
 * downhill-logging flag picks the hike or bike variant; the row is then set disabled.
 */
package com.welriria.apis;

import android.widget.ImageView;

import app.core2.MainApplication;

public final class BannerRowHolder extends ContentHolder {
    public BannerRowHolder(SectionedListController list, int type) {
        super(list, type);
    }

    @Override // com.welriria.apis.BaseRowHolder
    public final void bind(IndexPath path) {
        String key = "track_banner";
        if (MainApplication.storage.summer) {
            if (MainApplication.storage.loggingDownhill) {
                key = "track_banner_hike";
            } else {
                key = "track_banner_bike";
            }
        }
        ImageView iv = (ImageView) contentView;
        iv.setImageDrawable(MainApplication.getDrawableByName(key));
        setEnabledState(false);
    }
}
