package com.welriria.apis;

import android.view.KeyEvent;
import android.widget.TextView;

// The keyboard's done key submits the address or access key of the dialog.
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final AccessDialogFragment fragment;

    public EditorActionListener(AccessDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return AccessDialogFragment.canSubmitAccess(fragment);
    }
}
