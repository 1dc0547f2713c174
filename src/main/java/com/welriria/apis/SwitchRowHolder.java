/*
 * Base for table rows with a title and a switch, inflated from a fixed layout; subclasses supply
 * onCheckedChanged, which the holder registers on its own toggle.
 */
package com.welriria.apis;

import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public abstract class SwitchRowHolder extends BaseRowHolder implements
		CompoundButton.OnCheckedChangeListener {

	public final TextView titleView;
	public final SwitchCompat toggle;

	public SwitchRowHolder(SectionedListController listcontroller) {
		super(
				listcontroller,
				listcontroller.vInflater.inflate(
						R.layout.table_cell_table_cell_toggle_2,
						listcontroller.recyclerView, false));

		this.titleView = (TextView) itemView
				.findViewById(R.id.table_cell_toggle_title);
		this.toggle = (SwitchCompat) itemView
				.findViewById(R.id.table_cell_toggle_switch);

		this.toggle.setOnCheckedChangeListener(this);
		// The row is set disabled at construction, so subclasses that want it enabled must change
		// that after calling this constructor.
		setEnabledState(false);
	}

}
