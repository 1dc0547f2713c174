/*
 * Keeps an alert's positive button disabled until its two text fields are filled, by attaching a
 * shared TextChangeWatcher once the dialog is shown.
 */
package app.core2;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final TextView firstField;
    public final TextView secondField;

    /**
     * The owner argument is not stored.
     */
    public DialogShowListener(AccountManager owner, TextView firstField, TextView secondField) {
        this.firstField = firstField;
        this.secondField = secondField;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // This runs on show because an AlertDialog's buttons can be fetched only after the dialog
        // is shown.
        Button button = ((androidx.appcompat.app.AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        AppUtils.setButtonEnabled(button, false);
        // One watcher serves both fields, so an edit in either re-checks the same button against
        // both.
        TextChangeWatcher watcher = new TextChangeWatcher(button, this.firstField, this.secondField);
        this.firstField.addTextChangedListener(watcher);
        this.secondField.addTextChangedListener(watcher);
    }
}
