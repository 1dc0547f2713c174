/*
 * Hides the soft keyboard on touch for one of two dialog fragments, selected by kind. Kind 0
 * checks that the activity has a focused view and then hides the keyboard through the address
 * field's window token. Other kinds use the focused view's own token with HIDE_NOT_ALWAYS. Both
 * paths return true, so the touch is consumed and the view's own touch handling does not run.
 */
package com.welriria.apis;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class HideKeyboardTouchListener implements View.OnTouchListener {
    public final int kind;
    public final androidx.fragment.app.DialogFragment host;

    public HideKeyboardTouchListener(androidx.fragment.app.DialogFragment host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View v, MotionEvent event) {
        switch (kind) {
            case 0:
                AccessDialogFragment ctrl = (AccessDialogFragment) host;
                if (ctrl.activity.getCurrentFocus() != null) {
                    InputMethodManager inputManager = (InputMethodManager) ctrl.activity.getSystemService("input_method");
                    inputManager.hideSoftInputFromWindow(ctrl.addressField.getApplicationWindowToken(), 0);
                }
                return true;
            default:
                SignInFragment ctrl2 = (SignInFragment) host;
                View view = ctrl2.activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) ctrl2.activity.getSystemService("input_method");
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
        }
    }
}
