/*
 * Handles three clicks on a SignInFragment, picked by kind. Kind 0 picks a new avatar, or, when
 * one is set, offers to change or remove it through a MultiActionClickListener. Kind 1 sends a
 * password reset email to the address typed in the fragment's email field. Any other kind opens
 * the stored privacy HTML in a web view popup.
 */
package com.welriria.apis;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.core2.AccountManager;
import app.core2.MainApplication;
import tasks.CompletionListener;

public final class SettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final SignInFragment owner;

    public SettingsClickListener(SignInFragment fragment, int kind) {
        this.kind = kind;
        this.owner = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                SignInFragment signInFragment = this.owner;

                // With no avatar the image picker opens directly, with request code 1 for the
                // result.
                if (signInFragment.avatarBitmap == null) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction("android.intent.action.PICK");
                    signInFragment.startActivityForResult(intent, 1);
                } else {
                    // Choices are passed by position to MultiActionClickListener kind 4: index 0
                    // changes, index 1 removes.
                    String[] items = {"Change Image", "Remove Image"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(signInFragment.activity, R.style.AppAlertDialog);
                    MultiActionClickListener listener = new MultiActionClickListener(this, 4);
                    builder.setItems(items, listener);
                    signInFragment.activity.showAlert(builder.create(), "ImageAlert", true, false);
                }
                return;

            case 1:
                AccountManager manager = AccountManager.getInstance();
                String email = this.owner.emailField.getText().toString();

                // An empty field only shows a warning; nothing is sent.
                if (email.isEmpty()) {
                    MainApplication.showWarning("Password Reset", "You must provide an email address");
                } else {
                    // The typed address goes to the account's auth; the CompletionListener gets
                    // the email and kind 14 for the result.
                    manager.auth.sendPasswordResetEmail(email).addOnCompleteListener(new CompletionListener(email, 14, false));
                }
                return;

            default:
                // Any kind other than 0 or 1 lands here and shows the privacy page under the
                // "privacyPopup" tag.
                WebViewController controller = WebViewController.newInstanceWithString(MainApplication.storage.getPrivacyHtml(), "Privacy");
                this.owner.activity.addFragment(controller, "privacyPopup");
        }
    }
}
