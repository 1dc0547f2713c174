/*
 * Every kind behaves the same: the button's dialog is dismissed, and which is not consulted.
 */
package app.main;

import android.content.DialogInterface;

// Closes the alert ("Later", "Cancel").
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
