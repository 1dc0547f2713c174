package app.main;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

// Hosts an alert of the main activity so it survives configuration changes; only kind 0 is used.
public final class AlertDialogFragment extends DialogFragment {
    public final int kind;
    public AlertDialog alertDialog;

    public AlertDialogFragment(int kind) {
        this.kind = kind;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return alertDialog;
    }
}
