/*
 * Handles taps on the buttons of a ScrollingCell's child cells by passing the tapped entry's
 * dictionary to ScrollingCell.onCellClick.
 */
package com.welriria.cells;

import android.os.SystemClock;
import android.view.View;

import plist.Dictionary;

public final class CellClickListener implements View.OnClickListener {
    public final ScrollingCell cell;
    public final Dictionary dictionary;

    public CellClickListener(ScrollingCell cell, Dictionary dictionary) {
        this.cell = cell;
        this.dictionary = dictionary;
    }

    @Override
    public final void onClick(View view) {
        long msec = SystemClock.elapsedRealtime();
        ScrollingCell cell = this.cell;
        // ignore repeated taps within one second
        if (msec - cell.lastClickTime > 1000L) {
            // The time is stored on the parent cell, so one accepted tap blocks every button of
            // that cell for a second.
            cell.lastClickTime = SystemClock.elapsedRealtime();
            ScrollingCell.onCellClick(cell, dictionary);
        }
    }
}
