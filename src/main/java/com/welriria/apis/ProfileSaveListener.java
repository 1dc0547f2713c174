/*
 * Handles the save button of the sign-in dialog for three display modes. It first encodes the
 * avatar and saves the trimmed email, password and name on the fragment. Mode 0 creates an
 * account: it validates the entries, checks that the name is free, then creates the account. Mode
 * 1 signs in. Mode 2 edits the profile: it validates, collects only the changed fields, and either
 * updates them directly or first checks name and email availability. Results come back through
 * ProfileResultCallback instances whose kind matches the step, and the dialog's buttons are
 * disabled while a request runs.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import app.core2.AccountManager;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.LoginCallback;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import plist.BinaryData;
import plist.Dictionary;

public final class ProfileSaveListener implements View.OnClickListener {
    public final DialogShowListener holder;

    public ProfileSaveListener(DialogShowListener holder) {
        super();
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        DialogShowListener holder = this.holder;
        SignInFragment fragment = (SignInFragment)holder.fragment;
        BinaryData imageData;
        if(fragment.avatarBitmap != null) {
            Bitmap bitmap = fragment.avatarBitmap;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect. The bytes are a
            // full-resolution copy of the avatar.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] bytes = stream.toByteArray();
            imageData = new BinaryData(bytes);
        }
        else {
            // With no avatar an empty byte payload is used. In mode 2 it is sent only if
            // imageChanged is set.
            byte[] bytes = new byte[0];
            imageData = new BinaryData(bytes);
        }

        fragment.savedEmail = fragment.emailField.getText().toString();
        fragment.savedPassword = fragment.passwordField.getText().toString();
        String nameText = fragment.displayNameField.getText().toString();

        // Trim leading and trailing whitespace from the display name
        int end = nameText.length();
        int start;
        int codePoint;
        // The trim walks by code point, so characters outside the Basic Multilingual Plane are
        // stepped over whole. It also uses Character.isWhitespace, which catches Unicode spaces
        // that String.trim leaves. Example: "  Ann\t" gives start 2 and end 5, so the saved name
        // is "Ann".
        for(start = 0; start < end; start += Character.charCount(codePoint)) {
            codePoint = nameText.codePointAt(start);
            if(!Character.isWhitespace(codePoint)) {
                break;
            }
        }

        int codePointBefore;
        // The scan stops at start, so an all-whitespace name ends up as an empty string.
        for(; end > start; end -= Character.charCount(codePointBefore)) {
            codePointBefore = Character.codePointBefore(nameText, end);
            if(!Character.isWhitespace(codePointBefore)) {
                break;
            }
        }

        fragment.savedName = nameText.substring(start, end);
        Dictionary user = AccountManager.getInstance().user;
        int mode = fragment.displayMode;
        // Modes 0 (new account) and 2 (edit profile) validate the entered details
        if(mode == 0 || mode == 2) {
            // The saved password must match the confirmation field exactly. On a mismatch, focus
            // moves to the confirmation field and nothing is sent.
            if(!fragment.savedPassword.equals(fragment.confirmPasswordField.getText().toString())) {
                fragment.confirmPasswordField.requestFocus();
                MainApplication.showWarning("Profile Error", "Mismatched passwords");
                return;
            }

            // The length is counted in UTF-16 units, so a single character outside the Basic
            // Multilingual Plane counts as two.
            if(fragment.savedName.length() < 2) {
                fragment.displayNameField.requestFocus();
                MainApplication.showWarning("Profile Error", "Display Name must be at least two characters");
                return;
            }

            // The getInstance call is made only for its side effect of creating the manager; the
            // word list itself is read from a static field.
            LeaderManager.getInstance();
            String name = fragment.savedName;
            String lowerName = name.toLowerCase();
            String[] words = LeaderManager.PROFANITY_WORDS;
            for(String word : words) {
                // A substring match on the lower-cased name rejects any name that contains a
                // listed word anywhere, not only as a whole word.
                if(lowerName.contains(word)) {
                    MainApplication.showWarning("Display Name Unavailable", "Please choose another name.");
                    fragment.displayNameField.requestFocus();
                    return;
                }
            }
        }

        // Buttons are disabled before any request starts, so a second tap cannot start a parallel
        // request.
        AppUtils.setButtonEnabled(fragment.retryButton, false);
        AppUtils.setButtonEnabled(fragment.cancelButton, false);
        int displayMode = fragment.displayMode;
        if(displayMode == 2) {
            // A fresh profile collects only the fields that differ from the stored user. Empty
            // fields mean "leave unchanged".
            fragment.profile = new Dictionary();
            if(!fragment.savedEmail.isEmpty() && !fragment.savedEmail.equals(user.getString("email_address"))) {
                // An email that differs only in letter case is stored locally and saved to
                // preferences as XML instead of being sent to the server.
                if(fragment.savedEmail.equalsIgnoreCase(user.getString("email_address"))) {
                    user.put(fragment.savedEmail, "email_address");
                    AppPrefs.putString("firebaseID", user.toXml());
                }
                else {
                    fragment.profile.put(fragment.savedEmail, "email_address");
                }
            }

            if(!fragment.savedPassword.isEmpty() && !fragment.savedPassword.equals(user.getString("password"))) {
                fragment.profile.put(fragment.savedPassword, "password");
            }

            if(!fragment.savedName.isEmpty() && !fragment.savedName.equals(user.getString("display_name"))) {
                fragment.profile.put(fragment.savedName, "display_name");
            }

            if(fragment.imageChanged) {
                fragment.profile.put("profile_image", imageData);
            }

            // If nothing changed the dialog is simply dismissed. If only the password or image
            // changed, the update is sent directly with kind 1.
            if(fragment.profile.map.size() > 0) {
                if(!fragment.profile.map.containsKey("display_name") && !fragment.profile.map.containsKey("email_address")) {
                    AccountManager.getInstance().updateProfile(fragment.profile, new ProfileResultCallback(holder, 1));
                    return;
                }

                // Name or email changed: check availability on the server first
                LeaderManager leaderManager = LeaderManager.getInstance();
                String newName = fragment.profile.getString("display_name");
                String newEmail = fragment.profile.getString("email_address");
                ProfileResultCallback callback = new ProfileResultCallback(holder, 0);
                if(newName == null && newEmail == null) {
                    callback.onResult(null, new Exception("Invalid Request"));
                    return;
                }

                // The callback is stored on the manager before the fetch, so the response can be
                // delivered to it.
                leaderManager.requestCallback = callback;
                String nameParam = newName == null ? "" : newName;
                try {
                    // Missing values are sent as empty parameters, and both are URL-encoded so
                    // spaces and symbols survive in the query string.
                    leaderManager.fetchResource("users/check_user_attributes?display_name=" + URLEncoder.encode(nameParam, "UTF-8") + "&email_address="
                            + URLEncoder.encode((newEmail == null ? "" : newEmail), "UTF-8"));
                    return;
                }
                catch(Exception e) {
                    // An encoding failure is passed as the error, so the kind 0 callback reports
                    // the exception and ignores the TRUE result.
                    callback.onResult(Boolean.TRUE, e);
                    return;
                }
            }

            fragment.dismiss();
            return;
        }

        if(displayMode == 0) {
            // In create mode the image goes into the user dictionary rather than a profile update.
            user.put("profile_image", imageData);
            LeaderManager leaderManager = LeaderManager.getInstance();
            String name = fragment.savedName;
            ProfileResultCallback callback = new ProfileResultCallback(holder, 2);
            if(name != null) {
                leaderManager.requestCallback = callback;
                try {
                    // The kind 2 callback receives whether the name is taken and, if it is free,
                    // creates the account.
                    leaderManager.fetchResource("users/check_display_name?display_name=" + URLEncoder.encode(name, "UTF-8"));
                    return;
                }
                catch(Exception e) {
                    callback.onResult(Boolean.TRUE, e);
                    return;
                }
            }

            callback.onResult(null, new Exception("Invalid Display Name"));
            return;
        }

        if(displayMode == 1) {
            AccountManager accountManager = AccountManager.getInstance();
            String email = fragment.savedEmail;
            String password = fragment.savedPassword;
            ProfileResultCallback callback = new ProfileResultCallback(holder, 3);
            // The sign-in result reaches the fragment through the kind 3 callback.
            accountManager.auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new LoginCallback(accountManager, email, password, callback));
        }
    }
}
