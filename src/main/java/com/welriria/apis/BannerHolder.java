/*
 * Binds the banner row heading a track list section and opens account management on tap. bind
 * takes the section's "header" dictionary from the TrackViewController, shows its named banner
 * drawable, tints three image views with the stored track accent color and chooses a subtitle from
 * the LeaderManager and AccountManager sign-in state.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import app.core2.AccountManager;
import app.core2.AppUtils;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import plist.Dictionary;

public final class BannerHolder extends ItemHolder {
    public final TrackViewController controller;

    public final ImageView bannerView;

    public BannerHolder(TrackViewController controller) {
        super(controller, R.layout.leader_header);

        this.controller = controller;
        this.bannerView = this.itemView.findViewById(R.id.banner_image_view);
    }

    @Override
    public final void onClick(View v) {
        super.onClick(v);

        AccountManager manager = AccountManager.getInstance();
        // Every tap opens the manage dialog on the controller's pa, whatever the sign-in state.
        manager.showManageDialog(this.controller.pa, false);
    }

    @Override
    public final void bind(IndexPath path) {
        Dictionary dictionary = TrackViewController.getDictionaryForSection(controller, path.section);

        Dictionary banner = (Dictionary) dictionary.get("header");
        // The inherited views are filled first, so the tints and subtitle set below take
        // precedence.
        this.bind(banner);

        String bannerName = banner.getString("banner");
        Drawable bannerDrawable = MainApplication.getDrawableByName(bannerName);
        bannerView.setImageDrawable(bannerDrawable);

        int foregroundColor = MainApplication.storage.trackAccentColor;
        bannerView.setColorFilter(foregroundColor);
        thumbView.setColorFilter(foregroundColor);
        secondImageView.setColorFilter(foregroundColor);

        AccountManager manager = AccountManager.getInstance();
        Dictionary userInfo = manager.user;

        LeaderManager leaderManager = LeaderManager.getInstance();
        String userId = leaderManager.currentUserId;

        // A LeaderManager user id gives the signed-in text with display_name; otherwise an
        // AccountManager user means sign in, and neither means sign up.
        if (userId != null) {
            String displayName = userInfo.getString("display_name");
            String text = "Signed in as “" + displayName + "”\nTap to manage your profile";
            subtitleView.setText(text);
        } else if (userInfo != null) {
            subtitleView.setText("Tap to sign in");
        } else subtitleView.setText("Tap to sign up and join MyTracks");

        // Without this key the row background is left as it is.
        if (banner.map.containsKey("backgroundColor")) {
            String backgroundColorString = banner.getString("backgroundColor");
            int backgroundColor = AppUtils.parseColor(backgroundColorString);
            this.itemView.setBackgroundColor(backgroundColor);
        }
    }
}
