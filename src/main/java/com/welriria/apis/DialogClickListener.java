/*
 * Handles a tap on a dialog button for a TrackDetailController, and kind, fixed at construction,
 * picks the action. Kind 0 opens the sign-in fragment under the tag profileDialog. Any other kind
 * first stores the stravaConsentShown flag and then posts the controller's log through
 * StravaUploader.
 */
package com.welriria.apis;

import android.content.DialogInterface;

import app.core2.AppPrefs;
import app.core2.StravaUploader;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final TrackDetailController owner;

    public DialogClickListener(TrackDetailController trackDetailController, int i) {
        this.kind = i;
        this.owner = trackDetailController;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        TrackDetailController trackDetailController = this.owner;
        if (kind == 0) {
            trackDetailController.pa.showDialogFragment(SignInFragment.newInstance(false), "profileDialog");
        } else {
            AppPrefs.putBoolean("stravaConsentShown", true);
            StravaUploader.getInstance().postToStrava(trackDetailController.log);
        }
    }
}
