package com.welriria.apis;

import android.content.DialogInterface;

import app.core2.AppPrefs;

import java.util.Date;

public final class FlagDialogListener implements DialogInterface.OnClickListener {
    public final int flaggedCount;

    public FlagDialogListener(int flaggedCount) {
        this.flaggedCount = flaggedCount;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any dialog button stores today as the flagged date and the count given at construction
        // plus one.
        AppPrefs.putDate("leaderChangeFlaggedDate", new Date());
        AppPrefs.putInt(this.flaggedCount + 1, "leaderChangeFlaggedCount");
    }
}
