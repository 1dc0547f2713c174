/*
 * Fills one row of a sectioned track list from a plist dictionary. bind picks the source cache by
 * the section's identifier, resets the reused row, then sets the title, value, description, reward
 * icon, highlight and badge from the dictionary's keys and its subtype. A badge image comes from a
 * local file when it exists; otherwise a download is started with an ImageCallback that carries
 * the row's position, and the badge stays empty until then.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core2.ImageCallback;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import app.core2.NetworkCache;

import plist.Dictionary;

import java.io.File;
import java.util.HashMap;

public final class TrackRowHolder extends BaseRowHolder {

    public final TextView auxView;
    public final TrackViewController controller;
    public final ImageView badgeView;
    public final TextView detailView;
    public final ImageView rewardView;
    public final TextView titleView;
    public final TextView valueView;

    public TrackRowHolder(TrackViewController trackViewController) {
        // The row is inflated against the recycler view with attachToRoot false, so it gets the
        // parent's layout params but RecyclerView itself adds it.
        super(trackViewController, trackViewController.vInflater.inflate(R.layout.track_row, trackViewController.recyclerView, false));
        controller = trackViewController;
        View view = itemView;
        titleView = view.findViewById(R.id.tvTitle);
        detailView = view.findViewById(R.id.tvDetail);
        valueView = view.findViewById(R.id.tvValue);
        badgeView = view.findViewById(R.id.ivBadge);
        rewardView = view.findViewById(R.id.ivReward);
        auxView = view.findViewById(R.id.tvAux);
        valueView.setTextColor(MainApplication.storage.tintColor);
        // Rows start disabled; bind enables only rows that have a reward allowed or a milestone
        // reached.
        setEnabledState(false);
    }

    @Override
    public final void bind(IndexPath indexPath) {
        Dictionary dictionary;
        Dictionary section = TrackViewController.getDictionaryForSection(controller, indexPath.section);
        String identifier = section.getString("identifier");
        // A section whose identifier is "track_campaigns" reads rows from leaderCache, and every
        // other section reads from campaignCache, both indexed by the row number.
        if ("track_campaigns".equals(identifier))
            dictionary = LeaderManager.getInstance().leaderCache.getDictionary(indexPath.row);
        else
            dictionary = LeaderManager.getInstance().campaignCache.getDictionary(indexPath.row);
        int subtype = dictionary.getInt("subtype");
        HashMap map = dictionary.map;
        String name = dictionary.getString("name");
        titleView.setText(name);
        // A reused row starts from the plain row: no value, full opacity, disabled, white.
        valueView.setText(null);
        valueView.setAlpha(1.0f);
        setEnabledState(false);
        itemView.setBackgroundResource(R.color.white);
        // displayValue wins over everything else. Without it, only subtype 1 shows displayDate
        // here, and other subtypes keep the empty value set above.
        if (map.containsKey("displayValue"))
            valueView.setText(dictionary.getString("displayValue"));
        else if (subtype == 1) {
            valueView.setText(dictionary.getString("displayDate"));
        }
        String value = dictionary.getString("auxInfo");
        auxView.setText(value);
        String description = dictionary.getString("description");
        View view = itemView;
        ImageView imageView = rewardView;
        // Subtypes 0 to 2 append the date to the description, so "Run" with displayDate "D"
        // becomes "Run (D)". With no description, the date alone is used, except for subtype 1,
        // which already shows the date in the value field.
        if (subtype < 3) {
            if (description != null && description.length() > 0) {
                description = description + " (" + dictionary.getString("displayDate") + ")";
            } else if (subtype != 1) {
                description = dictionary.getString("displayDate");
            }
            if (dictionary.getBoolean("rewardAllowed")) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(MainApplication.instance.getDrawable(R.drawable.ic_trophy));
                // Highlighted rows get this tint instead of the white set during the reset.
                view.setBackgroundColor(0xFFFEF3F4);
                setEnabledState(true);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Subtypes 3 and up are milestones: when reached, the row is enabled and fully opaque;
            // when not, its value is dimmed to half opacity.
            if (dictionary.getBoolean("milestoneReached")) {
                setEnabledState(true);
                imageView.setVisibility(View.VISIBLE);
                valueView.setAlpha(1.0f);
                view.setBackgroundColor(0xFFFEF3F4);
            } else {
                setEnabledState(false);
                imageView.setVisibility(View.INVISIBLE);
                valueView.setAlpha(0.5f);
            }
        }
        detailView.setText(description);
        if (map.containsKey("badge_image")) {
            LeaderManager leaderManager = LeaderManager.getInstance();
            // The download callback gets its own copy of the row's position.
            IndexPath path = new IndexPath(indexPath);
            String url = dictionary.getString("badge_image");
            Bitmap bitmap;
            if (url != null) {
                // badges are cached locally under the last segment of their URL
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                File file = new File(leaderManager.campaignImagesDir, fileName);
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                } else {
                    String badgeUrl = dictionary.getString("badge_image");
                    // The callback is given the target file, so the downloaded badge can be saved
                    // under the name that is checked above.
                    ImageCallback callback = new ImageCallback(file, path, 1);
                    NetworkCache.fetchUrl(badgeUrl, callback);
                    bitmap = null;
                }
            } else {
                bitmap = null;
            }
            // A null bitmap clears any badge left over from the row's previous use while the
            // download runs.
            badgeView.setImageBitmap(bitmap);
        } else if (map.containsKey("badge")) {
            // Without an image URL, the badge is a bundled drawable named by "badge", or
            // "tr_award" when neither key is present.
            badgeView.setImageDrawable(MainApplication.getDrawableByName(dictionary.getString("badge")));
        } else {
            badgeView.setImageDrawable(MainApplication.getDrawableByName("tr_award"));
        }
    }


}
