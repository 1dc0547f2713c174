/*
 * Reacts to text edits on several screens, all in afterTextChanged, with kind choosing both the
 * target's type and the action. Kind 0 enables a button only for a well-formed email address.
 * Kinds 1 and 2 show a label only while the field has text. Any other kind strips quotes from the
 * sign-in display name and updates the sign-in form.
 */
package com.welriria.apis;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.core2.AppUtils;

public final class TextChangeWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public TextChangeWatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public final void afterTextChanged(Editable s) {
        int i = this.kind;
        if (i == 0) {
            // matches() needs the whole text to be an address, so a partly typed address keeps the
            // button disabled.
            AppUtils.setButtonEnabled((Button) this.target, Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches());
        } else if (i == 1) {
            ((ListRowHolder) this.target).titleView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        } else if (i != 2) {
            DialogShowListener listener = (DialogShowListener) this.target;
            String name = ((SignInFragment) listener.fragment).displayNameField.getText().toString();
            // Double quotes are stripped from the display name as it is typed
            if (name.contains("\"")) {
                ((SignInFragment) listener.fragment).displayNameField.setText(name.replace("\"", ""));
                EditText editText = ((SignInFragment) listener.fragment).displayNameField;
                // setText moves the cursor, so it is put back at the end of the cleaned name.
                editText.setSelection(editText.getText().length());
            }
            SignInFragment fragment = (SignInFragment) listener.fragment;
            // The submit state is recomputed after the cleanup, so it sees the stripped name.
            SignInFragment.updateSubmitState(fragment, fragment.retryButton);
            // The confirm field copies the password field's transformation, so both fields show or
            // hide characters together.
            TransformationMethod transformationMethod = ((SignInFragment) listener.fragment).passwordField.getTransformationMethod();
            EditText confirmField = ((SignInFragment) listener.fragment).confirmPasswordField;
            confirmField.setTransformationMethod(transformationMethod);
        } else {
            ((TextFieldHolder) this.target).detailView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
