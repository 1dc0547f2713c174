/*
 * Base view holder for rows of a SectionedListController. Each row is registered for the owner's
 * context menu and uses this holder as its click listener. Taps are routed back to the owner by
 * the row's IndexPath. Subclasses supply bind and may call tintTextViews or setEnabledState.
 */
package com.welriria.apis;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public abstract void bind(IndexPath indexPath);

    public final SectionedListController owner;

    public BaseRowHolder(SectionedListController list, View v) {
        super(v);
        list.registerForContextMenu(v);
        v.setOnClickListener(this);
        owner = list;
    }

    /**
     * Recursively walks a view tree and recolors every TextView inside it; a root that is not a
     * ViewGroup is left unchanged, even when it is itself a TextView.
     */
    public static void tintTextViews(View settingsRow, int color) {
        if (settingsRow instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) settingsRow;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View current = group.getChildAt(i);
                if (current instanceof TextView) {
                    ((TextView) current).setTextColor(color);
                } else if (current instanceof ViewGroup) {
                    tintTextViews(current, color);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        long curTime = SystemClock.elapsedRealtime();
        // ignore taps that follow the previous one within a second
        if (curTime - SectionedListController.getLastClickTime(owner) <= 1000) {
            return;
        }
        // The click time is stored on the owner, so the one-second lock covers every row of the
        // same list, not just this row.
        SectionedListController.setLastClickTime(owner, SystemClock.elapsedRealtime());
        IndexPath path = currentRow();
        if (path == null) {
            return;
        }
        // A negative row marks a section header, which is reported to tappedHeaderAt with only its
        // section number.
        if (path.row >= 0) {
            // btnButton and the row's accessory go to the accessory handler; any other tagged view
            // passes its tag text to tappedButtonAt.
            if (v.getId() == R.id.btnButton || v.getId() == R.id.accessoryImageView || v.getId() == R.id.more) {
                owner.tappedAccessoryAt(path);
            } else {
                if (v.getTag() == null) {
                    owner.tappedAt(path);
                } else {
                    owner.tappedButtonAt(path, v.getTag().toString());
                }
            }
        } else {
            owner.tappedHeaderAt(path.section);
        }
    }

    public void setEnabledState(boolean flag) {
        itemView.setEnabled(flag);
    }

    /**
     * Maps the binding adapter position to an IndexPath through the owner's root adapter; returns
     * null when RecyclerView reports no position for this holder.
     */
    public final IndexPath currentRow() {
        int pos = getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) {
            return null;
        }
        return owner.rootAdapter.rowAt(pos);
    }
}
