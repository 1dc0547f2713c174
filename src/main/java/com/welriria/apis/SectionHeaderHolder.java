/*
 * Binds section header rows for two list controllers, picking layout and behavior by an integer
 * type fixed at construction. With a TrackViewController, type 1 uses the conditions header layout
 * and any other value uses the track header. The ContactViewController constructor always uses
 * type 2 and the map header. bind fills the title, colors and collapse arrow from the controller's
 * section data and sets the inherited expandable flag.
 */
package com.welriria.apis;

import android.graphics.Color;

import app.core2.AppUtils;
import app.core2.LeaderManager;
import core.LiftDataManager;
import app.core2.MainApplication;
import plist.Dictionary;

public final class SectionHeaderHolder extends ItemHolder {
    public final int type;

    public final SectionedListController controller;

    public SectionHeaderHolder(TrackViewController controller, int type) {
        super(controller, type == 1 ? R.layout.track_cond_header : R.layout.track_header);
        this.type = type;
        this.controller = controller;
    }

    public SectionHeaderHolder(ContactViewController controller) {
        super(controller, R.layout.map_header);
        this.type = 2;
        this.controller = controller;
    }

    @Override
    public final void bind(IndexPath path) {
        switch (type) {
            case 0:
                TrackViewController controller = (TrackViewController) this.controller;
                Dictionary dictionary = TrackViewController.getDictionaryForSection(controller, path.section);
                Dictionary branding = (Dictionary) dictionary.get("header");
                this.bind(branding);

                int backgroundColor = MainApplication.storage.trackAccentColor;
                this.itemView.setBackgroundColor(backgroundColor);

                // Text and icon contrast with the accent background: a luminance of 0.7 gives
                // black, while 0.3 or exactly 0.5 gives white.
                double lum = AppUtils.luminance(backgroundColor);
                int foregroundColor = lum > 0.5 ? Color.BLACK : Color.WHITE;
                this.titleView.setTextColor(foregroundColor);
                // These views may be absent from the layout, so they are checked before tinting.
                if (this.subtitleView != null) {
                    this.subtitleView.setTextColor(foregroundColor);
                }
                if (this.iconView != null) {
                    this.iconView.setColorFilter(foregroundColor);
                }

                // expandable is set on each bind from the section's "collapsible" flag; when it is
                // true, the arrow points down for a section marked true in collapsibleSections and
                // up otherwise.
                if (this.expandable = dictionary.getBoolean("collapsible")) {
                    int res = controller.collapsibleSections[path.section]
                            ? R.drawable.ic_keyboard_arrow_down
                            : R.drawable.ic_keyboard_arrow_up;
                    this.iconView.setImageResource(res);
                }

                String subclass = branding.getString("subclass");
                // A leaderboard header gets a fixed title that names private boards only when a
                // LeaderManager user id is set.
                if ("leaderboard".equals(subclass)) {
                    this.titleView.setText(LeaderManager.getInstance().currentUserId != null
                            ? "Public & Private Leaderboards" : "Public Leaderboards");
                }

                break;
            case 1:
                controller = (TrackViewController) this.controller;
                dictionary = TrackViewController.getDictionaryForSection(controller, path.section);
                this.expandable = dictionary.getBoolean("collapsible");
                branding = (Dictionary) dictionary.get("header");
                this.bind(branding);

                // Replaces whatever title bind set from the header dictionary.
                String name = LiftDataManager.getTitle().concat(" Details");
                this.titleView.setText(name);

                if (this.expandable) {
                    int res = controller.collapsibleSections[path.section]
                            ? R.drawable.ic_keyboard_arrow_down
                            : R.drawable.ic_keyboard_arrow_up;
                    this.iconView.setImageResource(res);
                }

                break;
            // Any type other than 0 and 1 lands here; map sections are always expandable and take
            // their title from the controller rather than from a header dictionary.
            default: // map header
                ContactViewController contactViewController = (ContactViewController) this.controller;
                String title = contactViewController.titleForHeaderInSection(path.section);
                this.titleView.setText(title);

                this.expandable = true;

                int res = contactViewController.collapsibleSections[path.section]
                        ? R.drawable.ic_keyboard_arrow_down
                        : R.drawable.ic_keyboard_arrow_up;
                this.iconView.setImageResource(res);
        }
    }
}
