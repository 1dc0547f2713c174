/*
 * Binds a subheading row whose item view is a single TextView. The text is the row's subgroup from
 * LeaderManager's leaderCache, and the section's subheadings dictionary, when present, supplies
 * the background and text colours.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.TextView;

import app.core2.AppUtils;
import app.core2.LeaderManager;
import plist.Dictionary;

public final class SubheadingViewHolder extends BaseRowHolder {
	public final TrackViewController trackController;
    public SubheadingViewHolder(TrackViewController parent) {
		super(parent, parent.vInflater.inflate(R.layout.subheading_cell, parent.recyclerView, false));
		trackController = parent;
    }

	@Override
	public final void bind(IndexPath indexPath) {
		// The row index alone selects the cache entry; the section is used only to look up the
		// colours below.
		Dictionary dict = LeaderManager.getInstance().leaderCache.getDictionary(indexPath.row);
		String title = dict.getString("subgroup");

		View v = this.itemView;
		((TextView)v).setText(title);

		Dictionary subheading = TrackViewController.getDictionaryForSection(trackController, indexPath.section).getDictionary("subheadings");
		if(subheading != null) {
			v.setBackgroundColor(AppUtils.parseColor(subheading.getString("backgroundColor")));
			((TextView)v).setTextColor(AppUtils.parseColor(subheading.getString("tintColor")));
		}
	}
}
