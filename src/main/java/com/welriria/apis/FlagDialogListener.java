package com.welriria.apis;

import android.content.DialogInterface;

import app.core2.AppPrefs;

public final class FlagDialogListener implements DialogInterface.OnClickListener {
    public final int flaggedCount;

    public FlagDialogListener(int flaggedCount) {
        this.flaggedCount = flaggedCount;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any dialog button clears the flagged date and stores the count given at construction
        // plus one.
        AppPrefs.putDate("leaderChangeFlaggedDate", null);
        AppPrefs.putInt2(this.flaggedCount + 1, "leaderChangeFlaggedCount");
    }
}
