/*
 * Holds the headline, body and image views of one page row; PushListAdapter assigns the fields
 * after construction, so they stay null until then.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class PushListViewHolder extends RecyclerView.ViewHolder {
    //<editor-fold desc="Instance Variables">
    public ImageView imageView;
    public TextView headlineText;
    public TextView bodyText;
    //</editor-fold>

    //<editor-fold desc="Initialization">
    public PushListViewHolder(View view) {
        super(view);
    }
    //</editor-fold>
}
