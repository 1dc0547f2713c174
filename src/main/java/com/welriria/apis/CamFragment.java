/*
 * Shows one camera as a zoomable still image from the camera manager. When the camera's dictionary
 * has a videoURL, or failing that a controlURL, it also prepares a player view or a web view for
 * the close button to toggle. onCreateView picks the camera from the camIndex argument, fills
 * camData and sets activeView, and updateLabel and onStart read activeView afterwards. The player
 * built here is released in onDestroy.
 */
package com.welriria.apis;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import app.core2.AppPrefs;
import app.core2.CamManager;
import app.core2.MainApplication;
import plist.Dictionary;

public class CamFragment extends ImageViewerFragment {

	public int camIndex;
	public Dictionary camData;

	public ViewGroup activeView;
	public PlayerView playerView;
	public WebView webView;
	public ExoPlayer player;
	public MediaItem mediaSource;

	/**
	 * The title gets a marker and the timeline_on icon only while activeView exists and is
	 * VISIBLE; otherwise it shows the plain name and the timeline icon.
	 */
	public final void updateLabel(int index) {

		String camName = CamManager.getInstance().getCamName(index);

		if (activeView != null && activeView.getVisibility() == View.VISIBLE) {
			this.titleView.setText(camName + " \u25c9");
			this.closeButton.setImageResource(R.drawable.timeline_on);
		} else {
			this.titleView.setText(camName);
			this.closeButton.setImageResource(R.drawable.timeline);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		this.closeButton.setOnClickListener (new ActionClickListener (this, 2));

		this.camIndex = this.getArguments().getInt("camIndex");

		int count = CamManager.getInstance().cams.items.size();

		if (count > 0) {

			// An index past the end falls back to the first camera, e.g. camIndex 5 with 3 cams
			// becomes 0; with no cams camData stays null and no alternate view is set up.
			if (this.camIndex >= count)
				this.camIndex = 0;

			this.camData = (Dictionary) CamManager.getInstance().cams.get(this.camIndex);
			this.zoomEnabled = true;

			this.imageView.setImageBitmap(CamManager.getInstance().getCamImage(this.camIndex));

			// videoURL wins over controlURL; the close button is made visible only in these two
			// branches, so a still-only camera gets no toggle.
			if (this.camData.getString("videoURL") != null) {
				this.playerView = v.findViewById(R.id.video);

				ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(host);
				this.playerView.setPlayer(this.player = playerBuilder.build());

				final Uri uri = Uri.parse(this.camData.getString("videoURL"));

				this.mediaSource = MediaItem.fromUri(uri);

				activeView = this.playerView;
				this.closeButton.setVisibility(View.VISIBLE);

			} else if (this.camData.getString("controlURL") != null) {
				this.webView = v.findViewById(R.id.web);

				this.webView.setWebViewClient(new WebViewClient());
				this.webView.getSettings().setUseWideViewPort(true);
				this.webView.getSettings().setJavaScriptEnabled(true);
				this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				this.webView.getSettings().setBuiltInZoomControls(true);
				this.webView.getSettings().setDisplayZoomControls(false);
				this.webView.getSettings().setLoadWithOverviewMode(true);
				this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				this.webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
				this.webView.setWebChromeClient(new WebChromeClient());

				activeView = this.webView;
				this.closeButton.setVisibility(View.VISIBLE);
			}
		}

		this.setHasOptionsMenu(true);

		return v;
	}

	@Override
	public final void onDestroy() {

		super.onDestroy();

		// player is built only for video cams, hence the null check.
		if (this.player != null) {
			this.player.release();
		}

	}

	@Override
	public final void onStart()
	{

		super.onStart();

        if (this.activeView != null) {

            // The hint appears once: the pref is set before showing it, and only cams with an
            // alternate view trigger it.
            if (!AppPrefs.getBooleanPref("pref_videoToggle")) {

                AppPrefs.putBoolean("pref_videoToggle", true);
                MainApplication.showWarning("Video Cams", "Tap camera icon to switch between still image and live video");
            }
        }

		MainApplication.logScreenView ("Image", "Cam: " + this.args.getString("pageTitle"));

	}

}
