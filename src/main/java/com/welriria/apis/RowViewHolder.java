/*
 * Binds one generic list row (title, detail text, leading icon and trailing action image) for
 * several different screens. The kind given at construction picks the bind branch. Each branch
 * casts the shared SectionedListController to its own controller class and reads the row's data by
 * IndexPath from that controller, from preferences or from singletons. Holders are reused, so the
 * branches that vary the trailing button or the enabled state set it on every bind.
 */
package com.welriria.apis;

import android.widget.ImageView;
import android.widget.TextView;

import app.core2.AccountManager;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import plist.BoolValue;
import plist.Dictionary;
import plist.DictionaryList;

public final class RowViewHolder extends BaseRowHolder {
    public final TextView titleView;
    public final TextView detailView;
    public final ImageView iconView;
    public final ImageView actionView;
    /**
     * parent and controller hold the same object. parent supplies the inflater and the more image,
     * while controller is the reference that each bind branch casts.
     */
    public final SectionedListController parent;
    public final SectionedListController controller;
    /**
     * Chooses the bind branch: 0 TrackDetailController, 1 GroupsViewController, 2
     * GroupMembersController, 3 TrackViewController, 4 LiftDetailController, and any other value
     * WebListViewController.
     */
    public final int kind;

    public RowViewHolder(SectionedListController parent, int kind) {
        // The row layout is inflated against the RecyclerView for its layout parameters but not
        // attached, because RecyclerView attaches item views itself.
        super(parent, parent.vInflater.inflate(R.layout.content_main_row, parent.recyclerView, false));
        this.kind = kind;
        this.controller = parent;
        this.parent = parent;

        this.titleView = (TextView)itemView.findViewById(R.id.mainRowTitle);
        this.detailView = (TextView)itemView.findViewById(R.id.mainRowDetail);
        this.iconView = (ImageView)itemView.findViewById(R.id.mainRowIcon);
        this.actionView = (ImageView)itemView.findViewById(R.id.mainRowAction);
    }

    @Override
    public final void bind(IndexPath path) {
    switch (this.kind) {
        case 0: {
            TrackDetailController controller = (TrackDetailController) this.controller;
            // Only the Strava row has the more button; a reused holder gets the plain carat back.
            this.actionView.setOnClickListener(null);
            this.actionView.setClickable(false);
            this.actionView.setImageResource(R.drawable.carat);
            // rowTypes maps the adapter row to an action type. For example, rowTypes {0, 4} shows
            // Google Earth in row 0 and the Strava row with its more button in row 1. Types
            // outside 0 to 4 set neither title nor icon.
            switch (controller.rowTypes[path.row]) {
                case 0:
                    this.titleView.setText("View in Google Earth");
                    this.iconView.setImageResource(R.drawable.icon_tab_track);
                    break;
                case 1:
                    this.titleView.setText("Email as KML Document");
                    this.iconView.setImageResource(R.drawable.icon_tab_track);
                    break;
                case 2:
                    this.titleView.setText("Email as GPX Document");
                    this.iconView.setImageResource(R.drawable.icon_car);
                    break;
                case 3:
                    this.titleView.setText("Post Log to Leaderboard");
                    this.iconView.setImageResource(R.drawable.icon_camera);
                    break;
                case 4:
                    this.titleView.setText("Post to Strava as Activity");
                    this.iconView.setImageResource(R.drawable.strava);

                    this.actionView.setOnClickListener(this);
                    this.actionView.setImageDrawable(this.parent.moreImage);
                    break;
            }
            break;
        }

        case 1: {
            GroupsViewController controller = (GroupsViewController) this.controller;

            if (path.section == 0) {
                if (path.row == controller.myGroupRow) {
                    this.titleView.setText("Status");

                    // There are three states. Signed in shows the account's display name in curly
                    // quotes. A known user id without a sign-in reports that the data could not be
                    // reached. No user id at all shows a sign-in prompt worded by sharingMode.
                    if (LeaderManager.getInstance().isSignedIn()) {
                        this.detailView.setText("signed in as \u201c" + AccountManager.getInstance().user.getString("display_name") + "\u201d");
                    } else {
                        if (LeaderManager.getInstance().currentUserId != null) {
                            this.detailView.setText("unable to access your data");
                        } else {
                            this.detailView.setText(controller.sharingMode ? "sign in to manage sharing" :
                                    "sign in to post scores");
                        }
                    }
                } else {
                    // Other section-0 rows show the 'leaderboardHideName' preference document. Its
                    // 'name' is the title, and its 'values' dictionary maps the current 'state' to
                    // the detail text.
                    Dictionary valueDict = (Dictionary) AppPrefs.getXmlDocument("leaderboardHideName");

                    this.titleView.setText(valueDict.getString("name"));

                    Dictionary values = (Dictionary) valueDict.get("values");

                    BoolValue state = (BoolValue) valueDict.get("state");

                    // the stored value is looked up by its string form, which depends on the number's type
                    String stateKey;
                    // For example, a type 2 state that is true gives the key 'true', and a type 0
                    // state of 1 gives '1'. Any other type throws IllegalStateException.
                    switch (state.type) {
                        case 0:
                            stateKey = String.valueOf(state.longValue);
                            break;
                        case 1:
                            stateKey = String.valueOf(state.value);
                            break;
                        case 2:
                            stateKey = String.valueOf(state.boolValue());
                            break;
                        default:
                            throw new IllegalStateException("The NSNumber instance has an invalid type: " + state.type);
                    }

                    this.detailView.setText(values.getString(stateKey));
                }
            }
            break;
        }

        case 2: {
            GroupMembersController controller = (GroupMembersController) this.controller;
            // Rows index straight into the group's 'leadGroupMembers' list, so path.row must be
            // within its size.
            Dictionary memberRef = (Dictionary) ((DictionaryList) controller.group.get("leadGroupMembers")).getDictionary(path.row);

            setEnabledState(false);

            StringBuilder label = new StringBuilder();
            label.append(memberRef.getString("display_name"));

            String tag;
            // The member is tagged 'me' when its 'id' equals the group dictionary's own 'id'.
            if (controller.group.getString("id").equals(memberRef.getString("id"))) {
                tag = "me";
            } else {
                tag = null;
            }

            String tag2;
            if (memberRef.getBoolean("is_owner")) {
                tag2 = "manager";
            } else {
                tag2 = null;
            }

            // The label takes the form 'Name (me)', 'Name (manager)' or 'Name (me, manager)', with
            // no parentheses when neither tag applies.
            if ((tag != null) || (tag2 != null)) {
                label.append(" (");
                if (tag2 == null) {
                    label.append(tag);
                } else if (tag == null) {
                    label.append(tag2);
                } else {
                    label.append(tag + ", " + tag2);
                }
                label.append(")");
            }

            this.titleView.setText(label.toString());

            // An invitation not yet accepted shows 'invited'; otherwise is_sharing_location
            // chooses between 'sharing' and 'active'.
            if (memberRef.getString("status").equals("PENDING_USER_ACCEPTANCE")) {
                this.detailView.setText("invited");
            } else {
                this.detailView.setText(memberRef.getBoolean("is_sharing_location") ? "sharing" : "active");
            }
            break;
        }

        case 3: {
            TrackViewController controller = (TrackViewController) this.controller;
            Dictionary row = TrackViewController.getDictionaryForSectionRow(controller, path);

            String cellIdentifier = row.getString("cellIdentifier");

            // Only the 'leaderboard' and 'tips' identifiers set a title; any other identifier
            // leaves the title unchanged.
            switch (cellIdentifier) {
                case "leaderboard":
                    this.titleView.setText("Leaderboard");
                    break;

                case "tips":
                    this.titleView.setText("Important Tips on Tracking");
                    break;
            }
            break;
        }

        case 4: {
            LiftDetailController controller = (LiftDetailController) this.controller;
            Dictionary lift = controller.lift;

            // visibleKeys lists the lift fields shown, one per row. The key decides both the label
            // and how the lift value is formatted.
            String key = controller.visibleKeys.get(path.row);

            if (key.equals("hasPath")) {
                this.titleView.setText("Map");
                this.detailView.setText(null);
            } else if (key.equals("ha_elevation")) {
                this.titleView.setText("Elevation");
                this.detailView.setText(AppUtils.formatHeight(lift.getFloat(key), controller.hasTrack));
            } else if (key.equals("hb_verticalRise")) {
                this.titleView.setText("Rise/Fall");
                this.detailView.setText(AppUtils.formatHeight(lift.getFloat(key), controller.hasTrack));
            } else if (key.equals("hc_miles")) {
                this.titleView.setText("Distance");
                this.detailView.setText(AppUtils.formatDistance(lift.getString(key), controller.hasTrack));
            } else if (key.equals("he_difficulty")) {
                this.titleView.setText("Difficulty");
                this.detailView.setText(lift.getString(key));
            } else if (key.equals("hd_minutes")) {
                this.titleView.setText("Duration");

                String minutesStr = lift.getString(key);
                float minutes1 = 0;
                float minutes2 = 0;
                float divisor = 1;
                String units = null;
                String format = null;
                if (minutesStr != null) {
                    // parseRange turns the stored text into numbers. If it returns no values, or a
                    // first value of zero or less, format stays null and the detail is empty.
                    float[] times = AppUtils.parseRange(minutesStr);
                    if (times.length > 0 && times[0] > 0) {
                        minutes1 = times[0];

                        if (times.length > 1) {
                            minutes2 = times[1];
                        } else {
                            minutes2 = 0;
                        }

                        // The unit comes from the first value alone. Exactly 1440 minutes stays in
                        // hours and shows as '24 hours', while 2880 shows as '2.0 days'.
                        if (minutes1 > 1440) { // 1 day
                            divisor = 1440; // minutes in 1 day
                            units = "days";
                        } else if (minutes1 >= 60) { // 1 hour
                            divisor = 60; // minutes in 1 hour
                            units = "hours";
                        } else {
                            divisor = 1;
                            units = "minutes";
                        }

                        // A positive second value gives a range. For example, {90, 120} becomes
                        // 1.5 and 2.0 and shows as '1.5-2.0 hours', while {45} alone shows as '45
                        // minutes'.
                        if (minutes2 > 0) {
                            format = "%.2g-%.2g %s";
                            minutes1 /= divisor;
                            minutes2 /= divisor;
                        } else {
                            format = "%.2g %s";
                            minutes1 /= divisor;
                        }
                    }
                }

                // With an empty format, String.format returns an empty string, which clears any
                // duration left on a reused row.
                if (format == null) {
                    format = "";
                    units = "";
                }

                // The argument list must match the format, so two numbers are passed only when
                // minutes2 is positive; this is the same test that chose the range format.
                this.detailView.setText(minutes2 > 0 ? String.format(format, minutes1, minutes2, units) :
                        String.format(format, minutes1, units));
            }
            // Only the Map row is enabled.
            this.setEnabledState(key.equals("hasPath"));
            break;
        }

        default: {
            WebListViewController controller = (WebListViewController) this.controller;
            Dictionary valueDict = controller.dictionaryForSectionRow(path);

            this.titleView.setText(valueDict.getString("name"));

            // Template icons are tinted with the tile background text colour and other icons are
            // loaded as stored. Both are looked up by the row's 'image' name.
            if (WebListViewController.isTemplateIcons(controller)) {
                this.iconView.setImageDrawable(MainApplication.getTintedDrawableByName(R.color.tileBackgroundText, valueDict.getString("image")));
            } else {
                this.iconView.setImageDrawable(MainApplication.getDrawableByName(valueDict.getString("image")));
            }
        }
    }
}
}
