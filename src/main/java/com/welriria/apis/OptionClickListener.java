/*
 * Handles taps on an option: kind 0 records a choice from an OptionListAdapter's list dialog, and
 * any other kind switches MapViewController to the tapped map.
 */
package com.welriria.apis;

import android.view.View;

import app.core2.AppPrefs;
import plist.BoolValue;

public final class OptionClickListener implements View.OnClickListener {

	public final int index, kind;
	public final Object owner;

	public OptionClickListener(Object owner, int index, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.index = index;
	}

	@Override
	public final void onClick(View clicked) {
		switch (kind) {
		case 0:
			OptionListAdapter adapter = (OptionListAdapter) owner;
			adapter.values.put("state", new BoolValue(index));

			// Tapping the option that is already checked only dismisses; a new choice is stored
			// under defaultKey when present and reported through the ChoiceListController fragment
			// result.
			if (this.index != adapter.owner.checkedIndex) {
				String defaultKey = adapter.values.getString("defaultKey");
				adapter.owner.args.putInt("index", index);
				adapter.owner.args.putString("defaultKey", defaultKey);

				if (defaultKey != null) {
					// saveAsDictionary stores the whole values dictionary as XML instead of just
					// the index.
					if (adapter.values.getBoolean("saveAsDictionary"))
						AppPrefs.putXml(defaultKey, adapter.values);
					else
						AppPrefs.putInt(index, defaultKey);
				}

				adapter.owner.getParentFragmentManager().setFragmentResult("ChoiceListController", adapter.owner.args);
			}

			adapter.owner.dismiss();
			break;
		default:
			((MapViewController) owner).setMap(index);
			break;
		}
	}
}
