package com.welriria.apis;

import android.view.View;

/**
 * Mode 0 sets actionRequested before dismissing the fragment. Every other mode only dismisses it.
 */
public final class DialogDismissListener implements View.OnClickListener {
    //<editor-fold desc="Instance Variables">
    public final int mode; // 0 = action requested, otherwise dismiss only
    public final OnboardingFragment dialog;
    //</editor-fold>

    //<editor-fold desc="Initialization">
    public DialogDismissListener(OnboardingFragment dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }
    //</editor-fold>

    //<editor-fold desc="Overrides: OnClickListener">
    @Override
    public void onClick(View v) {
        if (mode == 0) {
            dialog.actionRequested = true;
            dialog.dismiss();
            return;
        }

        dialog.dismiss();
    }
    //</editor-fold>
}
