/*
 * Sets up a dialog's buttons in onShow, where getButton already returns them, choosing the setup
 * by the mode given at construction. The stored fragment is cast to the controller type that mode
 * expects, so a mismatched fragment throws ClassCastException. Modes either give the positive
 * button its own click listener or attach a text watcher that is handed the button. Mode 3 also
 * keeps the sign-in dialog's buttons on the fragment and watches all four form fields with one
 * shared watcher.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.core2.AppUtils;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final Fragment fragment;

    public DialogShowListener(Fragment f, int m) {
        mode = m;
        fragment = f;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dia) {
        switch (mode) {
            case 0:
                AlertDialog dialog = (AlertDialog) dia;
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Setting the click listener on the button itself replaces AlertDialog's handler,
                // so pressing it no longer closes the dialog automatically.
                button.setOnClickListener(new ActionClickListener(this, 1));
                return;
            case 1:
                AlertDialog dialog2 = (AlertDialog) dia;
                Button button2 = dialog2.getButton(DialogInterface.BUTTON_POSITIVE);
                // Starts disabled; the watcher created below is given this button.
                AppUtils.setButtonEnabled(button2, false);
                GroupsViewController ctrl = (GroupsViewController) fragment;
                ctrl.nameInput.addTextChangedListener(new InputValidationWatcher(this, button2, 0));
                return;
            case 2:
                AlertDialog dialog3 = (AlertDialog) dia;
                Button button3 = dialog3.getButton(DialogInterface.BUTTON_POSITIVE);
                GroupMembersController ctrl2 = (GroupMembersController) fragment;
                // Unlike mode 1 and the default, the enabled state starts from whatever text the
                // email field already holds.
                boolean validInput = ctrl2.emailInput.getText().length() > 0;
                AppUtils.setButtonEnabled(button3, validInput);
                ctrl2.emailInput.addTextChangedListener(new TextChangeWatcher(button3, 0));
                return;
            case 3:
                SignInFragment login = (SignInFragment) fragment;
                AlertDialog dialog4 = (AlertDialog) dia;
                login.retryButton = dialog4.getButton(DialogInterface.BUTTON_POSITIVE);
                login.cancelButton = dialog4.getButton(DialogInterface.BUTTON_NEGATIVE);
                // The submit state is computed before the watchers are attached, so it already
                // reflects any text the fields held when the dialog opened.
                SignInFragment.updateSubmitState(login, login.retryButton);
                login.formWatcher = new TextChangeWatcher(this, 3);
                login.emailField.addTextChangedListener(login.formWatcher);
                login.passwordField.addTextChangedListener(login.formWatcher);
                login.confirmPasswordField.addTextChangedListener(login.formWatcher);
                login.displayNameField.addTextChangedListener(login.formWatcher);
                // The positive button gets its own listener here, so the dialog's automatic close
                // on that button is bypassed.
                login.retryButton.setOnClickListener(new ProfileSaveListener(this));
                return;
            default:
                AlertDialog dialog5 = (AlertDialog) dia;
                Button button4 = dialog5.getButton(DialogInterface.BUTTON_POSITIVE);
                AppUtils.setButtonEnabled(button4, false);
                InputValidationWatcher watcher = new InputValidationWatcher(this, button4, 1);
                CreateGroupDialog dialog6 = (CreateGroupDialog) fragment;
                dialog6.nameField.addTextChangedListener(watcher);
                return;
        }
    }
}
