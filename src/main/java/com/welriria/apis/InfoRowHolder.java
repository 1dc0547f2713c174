/*
 * Binds info rows by kind: kind 0 is a non-selectable spacer sized from the cams configuration,
 * and any other kind is a fixed title row.
 */
package com.welriria.apis;

import android.view.View;
import android.view.ViewGroup;

import app.core2.CamManager;
import app.core2.MainApplication;

public final class InfoRowHolder extends BaseSubtitleRowHolder {
	public final int kind;

	public InfoRowHolder(SectionedListController recycler, int kind) {
		super(recycler);
		this.kind = kind;
	}

	@Override
	public final void bind(IndexPath indexPath) {

		switch (this.kind) {
		case 0:
			float spacerHeight = CamManager.getInstance().camsRoot
					.getFloat("itemSeparator");
			View spacerView = this.itemView;

			ViewGroup.LayoutParams params = spacerView.getLayoutParams();
			// itemSeparator is scaled by screen density and truncated, e.g. 7.5 × 2.0 gives 15 px.
			params.height = (int) (spacerHeight * MainApplication.density);
			spacerView.setLayoutParams(params);

			setEnabledState(false);
			break;
		default:
			this.titleView.setText("More Information…");
			break;
		}
	}
}
