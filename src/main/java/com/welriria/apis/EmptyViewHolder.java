/*
 * Row holder whose bind sets nothing, so the row shows only its inflated layout.
 */
package com.welriria.apis;

import android.view.View;

public final class EmptyViewHolder extends BaseRowHolder {
	public EmptyViewHolder(SectionedListController parent, View view) {
		super(parent, view);
	}

	@Override
	public final void bind(IndexPath indexPath) {

	}
}
