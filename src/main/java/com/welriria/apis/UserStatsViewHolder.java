/*
 * Fills one leaderboard row from the LeaderManager singleton. Section 0 shows the current user's
 * entry, or a sign-in placeholder when signed out; other sections take the entry at the row's
 * index in the loaded leaderboard list. The leaderboard parameters' order_by decides which field
 * fills the main value and which fill the secondary and tertiary columns. The
 * LeaderboardController's tab indices decide which of those columns are filled, and the metric
 * setting picks the units. Avatars come from a per-user file cache while it is fresh; otherwise a
 * network fetch is queued and initials built from the name are shown.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.ImageCallback;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import app.core2.NetworkCache;
import plist.Dictionary;
import plist.DictionaryList;

import java.io.File;
import java.text.NumberFormat;
import java.util.regex.Matcher;

import okhttp3.Request;

public final class UserStatsViewHolder extends BaseRowHolder {
    public final TextView rankText;
    public final ImageView avatarImage;
    public final TextView initialsText;
    public final TextView nameText;
    public final TextView valueText;
    public final TextView secondaryText;
    public final TextView tertiaryText;
    public final TextView hintText;
    public final LeaderboardController adapter;
    /**
     * Each child view is looked up once and the avatar is clipped to its outline. The row starts
     * disabled, and bind re-enables it only for section 0.
     */
    public UserStatsViewHolder(LeaderboardController parent) {
        super(parent, parent.vInflater.inflate(R.layout.leaderboardrow, parent.recyclerView, false));
        adapter = parent;
        View v = this.itemView;
        rankText = v.findViewById(R.id.rank);
        avatarImage = v.findViewById(R.id.avatar_image);
        initialsText = v.findViewById(R.id.initials);
        nameText = v.findViewById(R.id.name);
        valueText = v.findViewById(R.id.value);
        secondaryText = v.findViewById(R.id.secondaryvalue);
        tertiaryText = v.findViewById(R.id.tertiaryvalue);
        hintText = v.findViewById(R.id.hint);
        avatarImage.setClipToOutline(true);
        setEnabledState(false);
    }

    @Override
    public final void bind(final IndexPath indexPath) {
        // the user's own row while signed out shows a placeholder
        if(indexPath.section == 0 && !LeaderManager.getInstance().isSignedIn()) {
            nameText.setText("Me");
            // The hint wording depends on cloud mode. The rank, initials, value columns and avatar
            // are reset so a recycled row shows none of the previous user's data.
            if(MainApplication.isCloudMode) {
                hintText.setText("You must be signed in to see your stats");
            } else {
                hintText.setText("Sign in to post & see your stats");
            }

            rankText.setText("\u2026");
            initialsText.setText("??");
            valueText.setText(null);
            secondaryText.setText(null);
            tertiaryText.setText(null);
            avatarImage.setImageBitmap(null);
            hintText.setVisibility(View.VISIBLE);
        } else {
            String[] unitLabels = LeaderboardController.imperialLabels;
            Dictionary group = LeaderManager.getInstance().lastGroupState;
            // Section 0 reads the user object; any other section indexes the leaderboard list by
            // row, so the row must lie within that list.
            Dictionary entry = (Dictionary) (indexPath.section == 0 ?
                    group.get("user") :
                    ((DictionaryList) group.get("leaderboard")).get(indexPath.row));

            // did we get an object?
            if(entry != null) {
                hintText.setVisibility(View.GONE);
                String orderBy = LeaderManager.getInstance().leaderboardParams.getString("order_by");
                String name = entry.getString("display_name");
                // Name masking applies only when the selected group id is 0. A private entry shows
                // Anonymous, otherwise a forced-hidden name shows Name Hidden; private wins when
                // both flags are set.
                if(LeaderManager.getInstance().selectedGroupId == 0) {
                    if (entry.getBoolean("is_private")) {
                        name = "Anonymous";
                    } else if (entry.getBoolean("force_hide_display_name")) {
                        name = "Name Hidden";
                    }
                }

                float value;
                String second;
                String third;

                // what column are we ordering the leaderboard by?
                if(orderBy.equals("total_days_skied")) {
                    // Ordering by days or tracks swaps orderBy for the first additional property,
                    // so the main value and the unit formatting below follow that property, while
                    // the ordered column moves to secondary or tertiary.
                    orderBy = LeaderManager.getInstance().additionalProperties.get(0).toString();
                    second = "total";
                    third = "total_tracks";
                    value = entry.getFloat(orderBy);
                } else if(orderBy.equals("total_tracks")) {
                    orderBy = LeaderManager.getInstance().additionalProperties.get(0).toString();
                    second = "total_days_skied";
                    third = "total";
                    value = entry.getFloat(orderBy);
                } else {
                    // order by total, secondary would be days, tertiary would be tracks
                    second = "total_days_skied";
                    third = "total_tracks";
                    // Here orderBy keeps the order_by value, which still picks the unit formatting
                    // below even though the value read is always total.
                    value = entry.getFloat("total");
                }
                String rank = entry.getString("rank");

                // use the cached profile image while it is fresh, otherwise request it
                LeaderManager manager = LeaderManager.getInstance();
                // A new IndexPath built from the bound one is handed to the fetch callback
                // together with the target cache file.
                IndexPath imagePath = new IndexPath(indexPath);
                Bitmap image = null;
                if(entry.getBoolean("has_profile_image")) {
                    String userId = entry.getString("urr_id");
                    File file = new File(manager.leaderImagesDir, userId);
                    // The file counts as fresh while now is earlier than its modification time
                    // plus five oneDayMillis. For example, if oneDayMillis is 86,400,000, a file
                    // written at T is reused until T + 432,000,000 ms and refetched after that.
                    if(file.exists() && System.currentTimeMillis() < MainApplication.oneDayMillis * 5L + file.lastModified()) {
                        image = BitmapFactory.decodeFile(file.getPath());
                    } else {
                        Request.Builder builder = new Request.Builder();
                        builder.url(LeaderManager.baseUrl + "users/" + userId + "/profile_image");
                        builder.header("Authorization", "Bearer " + AppPrefs.getString("appAuthToken"));
                        // The fetch does not change this bind, so the row shows initials until a
                        // later bind finds a fresh file.
                        NetworkCache.fetchCall(0, builder.build(), new ImageCallback(file, imagePath, 0));
                    }
                }

                // got the image?
                if(image != null) {
                    // yes, set it
                    avatarImage.setImageBitmap(image);
                    initialsText.setText(null);
                } else {
                    avatarImage.setImageBitmap(null);

                    String initials = "";
                    if(name != null) {

                        // generate initials
                        Matcher m = AppUtils.initialsPattern.matcher(name);
                        // The primary pattern is tried first and the fallback only when it finds
                        // nothing. When neither matches, the first character of a non-empty name
                        // is used.
                        boolean caps = m.find();
                        if(!caps) {
                            m = AppUtils.fallbackInitialsPattern.matcher(name);
                            caps =  m.find(0);
                        }
                        if(caps) {
                            int groups = m.groupCount();
                            // Each capture group of the match is appended in order, so groups "j"
                            // and "s" yield "JS" after the upper-casing below.
                            for(int i = 1; i<=groups; i++) {
                                initials = new StringBuilder().append(initials).append(m.group(i)).toString();
                            }
                        } else {
                            if(name.length() > 0) {
                                initials = name.substring(0,1);
                            }
                        }
                    }
                    initialsText.setText(initials.toUpperCase());
                }

                rankText.setText(rank);
                // Section 0 always shows Me in place of the name, though the masked or real name
                // still feeds the initials.
                nameText.setText(indexPath.section == 0 ? "Me" : name);
                // A negative verticalTabIndex means no value column, so the value is cleared.
                if(adapter.verticalTabIndex >= 0) {
                    if (orderBy.equals("total_distance_vertical")) {
                        // For imperial display the value is multiplied by the feet-per-metre
                        // factor, then truncated to a whole number with locale grouping. For
                        // example, 1000 becomes 3280, shown as 3,280 in an English locale.
                        if (!AppUtils.useMetric) value *= 3.2808398950131235f;
                        valueText.setText(NumberFormat.getInstance().format((long) value));
                    } else if (orderBy.equals("total_distance_surface")) {
                        // The value is divided by 1000 and, for imperial, by 1.609344 before
                        // one-decimal formatting. For example, 16093.44 becomes 16.09344 and then
                        // 10.0.
                        value /= 1000f;
                        if (!AppUtils.useMetric) value /= 1.609344f;
                        valueText.setText(String.format("%.1f", value));
                    } else if (orderBy.equals("speed_average") || orderBy.equals("speed_max")) {
                        // Multiplying by 3600 and dividing by 1000 turns a per-second figure into
                        // a per-hour one, so 10 becomes 36.0, or 22.4 after the imperial division
                        // by 1.609344.
                        double speed = value * 3600f / 1000f;
                        if (!AppUtils.useMetric) speed /= 1.609344;
                        valueText.setText(String.format("%.1f", speed));
                    } else {
                        valueText.setText("??");
                    }
                } else {
                    valueText.setText(null);
                }
                // The secondary column is filled only when both the days and tracks tabs exist.
                // With only a days tab, the second field moves to the tertiary column instead.
                if(adapter.daysTabIndex >= 0 && adapter.tracksTabIndex >= 0) {
                    secondaryText.setText(entry.getString(second));
                }
                if(adapter.tracksTabIndex >= 0) {
                    tertiaryText.setText(entry.getString(third));
                } else if(adapter.daysTabIndex >= 0) {
                    tertiaryText.setText(entry.getString(second));
                }
            } else {
                // An entry missing from the loaded state leaves the row blank, not as last bound.
                nameText.setText(indexPath.section == 0 ? "Me" : null);
                rankText.setText(null);
                initialsText.setText(null);
                avatarImage.setImageBitmap(null);
                valueText.setText(null);
                secondaryText.setText(null);
                tertiaryText.setText(null);
            }
        }
        // This runs on every path through bind, so only the section 0 row ends up enabled.
        setEnabledState(indexPath.section == 0);
    }

}
