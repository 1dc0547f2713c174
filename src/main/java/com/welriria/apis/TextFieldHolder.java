/*
 * Row holder for a text field cell with a title, an editable detail field and an icon. Edits to
 * the detail field go to a TextChangeWatcher of kind 2, created with this holder, one for each
 * holder.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class TextFieldHolder extends BaseRowHolder {

    public final TextView titleView;
    public final TextView detailView;
    public final ImageView iconView;

    public TextFieldHolder(SectionedListController adapter) {
        super(adapter, adapter.vInflater.inflate(R.layout.text_field_cell,
                adapter.recyclerView, false));

        final View view = this.itemView;
        TextChangeWatcher detailWatcher = new TextChangeWatcher(this, 2);

        this.titleView = view.findViewById(R.id.titleTextView);
        this.detailView = view.findViewById(R.id.detailTextView);
        this.detailView.addTextChangedListener(detailWatcher);

        this.iconView = view.findViewById(R.id.iconImageView);
    }
}
