/*
 * Binds text rows by kind: kinds 0 and 1 set a section's footer or header title from the adapter's
 * source, while kind 2 fills a trail status row from AppSession. adapterOrStatusView holds the
 * adapter for kinds 0 and 1 and a second TextView for kind 2.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.TextView;

import app.core2.AppSession;
import app.core2.MainApplication;

public final class TextRowHolder extends BaseRowHolder {
	public final int kind;
	public Object adapterOrStatusView;
	public TextView label;

	public TextRowHolder(SectionedAdapter owner, TextView label,
			int kind) {
		super(owner.source, label);

		this.kind = kind;
		this.adapterOrStatusView = owner;
		this.label = label;
		label.setEnabled(false);
	}

	/**
	 * This constructor leaves label and adapterOrStatusView null, so both must be assigned before
	 * bind runs.
	 */
	public TextRowHolder(SectionedListController listController, View view) {
		super(listController, view);

		this.kind = 2;
	}

	@Override
	public final void bind(IndexPath indexPath) {
		switch (this.kind) {
		case 0:
			SectionedAdapter footerAdapter = (SectionedAdapter) this.adapterOrStatusView;
			TextView footerView = this.label;

			footerView.setText(footerAdapter.source.titleForFooterInSection(indexPath.section));
			break;
		case 1:
			SectionedAdapter headerAdapter = (SectionedAdapter) this.adapterOrStatusView;
			TextView headerView = this.label;

			headerView.setText(headerAdapter.source
					.titleForHeaderInSection(indexPath.section));
			break;
		default:
			TextView view = (TextView) this.adapterOrStatusView;
			TextView trailsOpenView = this.label;

			// The label gets the summary text, while adapterOrStatusView gets the open/groomed line.
			trailsOpenView.setText(AppSession.getInstance().summaryText (" open"));

			AppSession appSession = AppSession.getInstance();
			String open = appSession.statusValues.getDictionary("trailsOpen")
					.getString("value");
			open = appSession.formatValue(open, " open");
			String groomed = null;

			// With hideGroomed set, groomed stays null and only the open value can appear.
			if (!MainApplication.storage.hideGroomed) {
				appSession = AppSession.getInstance();
				groomed = appSession.statusValues.getDictionary("trailsGroomed")
						.getString("value");
				groomed = appSession.formatValue(groomed, " groomed");
			}

			// When both values exist they are joined with a comma, a single value is shown alone,
			// and if both are null the status view keeps its previous text.
			if (open != null) {
				if (groomed != null) {
					view.setText(open
							+ ", " + groomed);
				} else
					view.setText(open);
			} else if (groomed != null) {
				view.setText(groomed);
			}

			break;
		}

	}
}
