/*
 * Validates dialog text input as it is typed and enables or disables a confirm button to match.
 * Mode 0 reads the groups screen's name field, strips double quotes and requires at least six
 * characters. Any other mode requires the text to match the create-group dialog's alphanumPattern
 * and to be exactly 11 characters long.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import app.core2.AppUtils;

public final class InputValidationWatcher implements TextWatcher {
    public final int mode;
    public final DialogInterface.OnShowListener listener;
    public final Button confirmButton;

    public InputValidationWatcher(DialogInterface.OnShowListener listener, Button confirmButton, int mode) {
        this.mode = mode;
        this.listener = listener;
        this.confirmButton = confirmButton;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (mode) {
            case 0:
                DialogShowListener listener = (DialogShowListener) this.listener;
                String input = ((GroupsViewController) listener.fragment).nameInput.getText().toString();
                // Shave back the input if it contains a double quote.
                if(input.contains("\"")) {
                    ((GroupsViewController) listener.fragment).nameInput.setText(input.replace("\"", ""));
                    ((GroupsViewController) listener.fragment).nameInput.setSelection(((GroupsViewController) listener.fragment).nameInput.getText().length());
                }
                // Check to see if the input is valid.
                boolean enabled = ((GroupsViewController) listener.fragment).nameInput.getText().length() >= 6;
                // Example: typing ab"cdef is cut back to abcdef, six characters, which enables the
                // button, while abcde keeps it disabled.
                AppUtils.setButtonEnabled(confirmButton, enabled);
                break;
            default:
                String inputString = editable.toString();
                CreateGroupDialog dialog = ((CreateGroupDialog) ((DialogShowListener) this.listener).fragment);
                // Example: an 11-character text that matches the pattern enables the button, but a
                // 10- or 12-character text disables it whatever it contains.
                boolean enable = (dialog.alphanumPattern.matcher(inputString).matches() && inputString.length() == 11);
                AppUtils.setButtonEnabled(confirmButton, enable);
                break;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

}
