/*
 * Builds one dialog for three account modes held in `displayMode`: 0 for sign-up, 1 for sign-in
 * and 2 for account settings. `newInstance` picks the starting mode. The "New User" and "Returning
 * User" tabs switch between modes 0 and 1 through `TabSelectionListener`, which sets the mode and
 * calls `updateForMode`. `updateForMode` shows or hides field groups and fills fields from the
 * `AccountManager` user dictionary. `updateSubmitState` enables submit from the field contents,
 * and `handleAuthResult` either dismisses the dialog or re-enables its buttons. A picked avatar
 * image returns through `onActivityResult` with request code 1 and is decoded at reduced size.
 */
package com.welriria.apis;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;

import app.core2.AccountManager;
import app.core2.AppUtils;
import app.core2.MainApplication;
import app.main.MainActivity;
import plist.BinaryData;
import plist.Dictionary;

import java.io.InputStream;

public class SignInFragment extends androidx.fragment.app.DialogFragment {

    // ============================================================
    // Texts
    // ============================================================
    public static String signInPrompt;
    public static String privacyNotice;

    static {
        // The texts are fixed once, when the class loads, from `isTrackingEnabled`. Only the
        // tracking version mentions the leaderboard.
        if (MainApplication.isTrackingEnabled) {
            privacyNotice = "We use your email address to authenticate you and to enable the resort to contact you. Your display name identifies you on the leaderboard and on the trail map when you share your location. See Privacy Policy for more information.";
            signInPrompt = "Sign in so that you can share your location and post your tracking statistics to the leaderboard.";
        } else {
            privacyNotice = "We use your email address to authenticate you and to enable the resort to contact you. Your display name identifies you on the trail map when you share your location. See Privacy Policy for more information.";
            signInPrompt = "Sign in so that you can share your location with friends.";
        }
    }

    // ============================================================
    // Members
    // ============================================================
    public MainActivity activity;
    public EditText displayNameField;
    public EditText emailField;
    public EditText passwordField;
    public EditText confirmPasswordField;
    public TextView statusView;
    public TextView hintView;
    public Button submitButton;
    public Button cancelButton;
    public Button retryButton;
    public TabLayout tabLayout;
    public ViewGroup nameRow;
    public ViewGroup signUpFields;
    public ViewGroup signUpExtras;
    public ImageView avatarView;
    /**
     * Values 0 and 1 equal the tab positions. Mode 2 has no tab and is reached only through
     * `newInstance(true)`.
     */
    public int displayMode;
    public AlertDialog dialog;
    public Button settingsButton;
    /**
     * Set only after a picked image decodes successfully; `updateForMode` loading the stored
     * profile image does not set it.
     */
    public boolean imageChanged;
    public String savedEmail;
    public String savedPassword;
    public String savedName;
    public Dictionary profile;

    /**
     * Unregistered from `localBroadcaster` in `onDestroyView`.
     */
    public final ConnectionReceiver dismissListener;
    public Bitmap avatarBitmap;
    public TextChangeWatcher formWatcher;
    public final TabSelectionListener tabListener;

    // ============================================================
    // Helpers
    // ============================================================
    public static void handleAuthResult(SignInFragment fragment, Exception error) {
        // On success, the dialog is dismissed even if its state is already saved, and a
        // `BackgroundTask` is posted one second later while email verification is pending.
        if (error == null) {
            fragment.dismissAllowingStateLoss();
            if (AccountManager.getInstance().emailVerifyPending) {
                MainApplication.mainHandler.postDelayed(new BackgroundTask(0), 1000L);
            }
            return;
        }
        // The class is compared exactly, so only that exception type is hidden and its subclasses
        // are still reported. Either way, the retry and cancel buttons are re-enabled.
        if (!error.getClass().equals(FirebaseAuthRecentLoginRequiredException.class)) {
            MainApplication.showError(error);
        }
        AppUtils.setButtonEnabled(fragment.retryButton, true);
        AppUtils.setButtonEnabled(fragment.cancelButton, true);
    }

    public static void updateSubmitState(SignInFragment fragment, Button submitButton) {
        // Only emptiness is tested; password and confirmation are never compared. For example,
        // mode 1 with email and password filled enables submit even when the name field is empty.
        boolean hasPassword = fragment.passwordField.getText().length() > 0;
        boolean hasEmail = fragment.emailField.getText().length() > 0;
        boolean formValid = hasPassword && hasEmail;
        int mode = fragment.displayMode;
        // Sign-up and account settings also need the confirmation and display name
        if (mode == 0 || mode == 2) {
            formValid = formValid && fragment.confirmPasswordField.getText().length() > 0
                    && fragment.displayNameField.getText().length() > 0;
        }
        AppUtils.setButtonEnabled(submitButton, formValid);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.activity = (MainActivity) getActivity();
        // Requires an argument bundle, as `newInstance` provides; creating the fragment without it
        // makes `getArguments()` return null here.
        this.displayMode = getArguments().getInt("displayMode");
    }

    public static SignInFragment newInstance(boolean requirePassword) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // Without `requirePassword`, mode 1 is chosen when a stored user has an `email_address`,
        // otherwise mode 0.
        if (requirePassword) {
            args.putInt("displayMode", 2);
        } else {
            args.putInt("displayMode", AccountManager.getInstance().user != null && AccountManager.getInstance().user.getString("email_address") != null ? 1 : 0);
        }
        return fragment;
    }

    // ============================================================
    // Creator
    // ============================================================
    public SignInFragment() {
        this.avatarBitmap = null;
        // Type 1 sends tab events to the `SignInFragment` branch of the shared listener.
        this.tabListener = new TabSelectionListener(this, 1);
        this.dismissListener = new ConnectionReceiver(0);
    }

    // ============================================================
    // Lifecycle
    // ============================================================
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = this.activity.getLayoutInflater().inflate(R.layout.signin, null);
        View contentView = dialogView.findViewById(R.id.content);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.AuthDialog);
        builder.setView(dialogView);
        builder.setPositiveButton("Done", null);
        builder.setNegativeButton("Cancel", new AlertClickListener(7));
        this.dialog = builder.create();
        this.dialog.setOnShowListener(new DialogShowListener(this, 3));
        contentView.setOnTouchListener(new HideKeyboardTouchListener(this, 1));
        this.nameRow = (ViewGroup) dialogView.findViewById(R.id.nameRow);
        ViewGroup passwordGroup = (ViewGroup) dialogView.findViewById(R.id.passwordGroup);
        this.signUpFields = (ViewGroup) dialogView.findViewById(R.id.signupFields);
        this.signUpExtras = (ViewGroup) dialogView.findViewById(R.id.signupExtras);
        this.tabLayout = (TabLayout) dialogView.findViewById(R.id.tabLayout);
        // Tabs are added in this order so that position 0 means sign-up and position 1 means
        // sign-in, the same values as `displayMode`.
        TabLayout.Tab tab = this.tabLayout.newTab();
        tab.setText("New User");
        this.tabLayout.addTab(tab);
        TabLayout.Tab tab2 = this.tabLayout.newTab();
        tab2.setText("Returning User");
        this.tabLayout.addTab(tab2);
        // Adding the first tab to a `TabLayout` selects it automatically. Attaching the listener
        // afterwards means that setup selection does not call `updateForMode`.
        this.tabLayout.addOnTabSelectedListener(this.tabListener);
        ((TextView) dialogView.findViewById(R.id.privacyNote)).setText(signInPrompt);
        this.avatarView = (ImageView) dialogView.findViewById(R.id.avatarView);
        this.avatarView.setOnClickListener(new SettingsClickListener(this, 0));
        this.displayNameField = (EditText) dialogView.findViewById(R.id.name);
        this.emailField = (EditText) dialogView.findViewById(R.id.emailField);
        this.passwordField = (EditText) dialogView.findViewById(R.id.passwordField);
        this.confirmPasswordField = (EditText) dialogView.findViewById(R.id.confirmPasswordField);
        this.statusView = (TextView) dialogView.findViewById(R.id.statusView);
        this.submitButton = (Button) dialogView.findViewById(R.id.submitButton);
        this.submitButton.setOnClickListener(new SettingsClickListener(this, 1));
        this.hintView = (TextView) dialogView.findViewById(R.id.hintView);
        this.hintView.setMovementMethod(new ScrollingMovementMethod());
        this.hintView.setText(privacyNotice);
        this.settingsButton = (Button) dialogView.findViewById(R.id.settingsButton);
        this.settingsButton.setOnClickListener(new SettingsClickListener(this, 2));
        // Tab 0 is already selected, so for mode 0 this is a reselect, which this listener type
        // ignores. For mode 1, it fires `onTabSelected`, so `updateForMode` runs there and again
        // on the next line.
        if (this.displayMode != 2) {
            this.tabLayout.getTabAt(this.displayMode).select();
        }
        updateForMode();
        // The back key and outside touches do not close the dialog, so it ends only through its
        // buttons or `handleAuthResult`.
        setCancelable(false);
        return this.dialog;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        MainApplication.localBroadcaster.unregisterReceiver(this.dismissListener);
    }

    // ============================================================
    // Behavior
    // ============================================================
    public final void updateForMode() {
        // Modes 1 and 2 read the `AccountManager` user dictionary, so they need a stored user.
        // Mode 0 clears only the email and password, so a name or confirmation typed earlier stays
        // in place.
        int mode = this.displayMode;
        Bitmap bm = null;
        if (mode == 0) {
            this.dialog.setTitle("Sign Up");
            this.passwordField.setText(null);
            this.passwordField.setHint(R.string.password);
            this.emailField.setText(null);
            this.signUpFields.setVisibility(View.VISIBLE);
            this.signUpExtras.setVisibility(View.VISIBLE);
            this.submitButton.setVisibility(View.GONE);
        }
        if (mode == 1) {
            this.dialog.setTitle("Sign In");
            this.emailField.setText(AccountManager.getInstance().user.getString("email_address"));
            this.passwordField.setText(AccountManager.getInstance().user.getString("password"));
            this.passwordField.setHint(null);
            this.signUpFields.setVisibility(View.GONE);
            this.signUpExtras.setVisibility(View.GONE);
            this.submitButton.setVisibility(View.VISIBLE);
            // Mode 1 returns here; nothing after it applies to sign-in.
            return;
        }
        if (mode == 2) {
            this.dialog.setTitle("Account Settings");
            // Mode 2 hides the name row, status line, submit and settings buttons, and keeps the
            // fields editable for changes.
            this.nameRow.setVisibility(View.GONE);
            this.statusView.setVisibility(View.GONE);
            this.hintView.setText("Edit items on this screen to change your account settings.");
            this.submitButton.setVisibility(View.GONE);
            this.settingsButton.setVisibility(View.GONE);
            this.displayNameField.setText(AccountManager.getInstance().user.getString("display_name"));
            this.passwordField.setText(AccountManager.getInstance().user.getString("password"));
            this.confirmPasswordField.setText(AccountManager.getInstance().user.getString("password"));
            this.emailField.setText(AccountManager.getInstance().user.getString("email_address"));
            BinaryData imageData = (BinaryData) AccountManager.getInstance().user.get("profile_image");
            // With no stored `profile_image`, the current `avatarBitmap` is kept, either null or
            // an image picked earlier. Stored data with null bytes, or bytes that fail to decode,
            // set it to null.
            if (imageData != null) {
                byte[] data = imageData.bytes;
                if (data != null) {
                    bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                this.avatarBitmap = bm;
            }
            this.avatarView.setImageBitmap(this.avatarBitmap);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled, and any result other than OK is ignored, so cancelling
        // the picker leaves the avatar unchanged.
        if (requestCode != 1) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Bitmap bitmap = null;
            try {
                // Shared `decodeLock` means only one decode guarded by it runs at a time.
                synchronized (AppUtils.decodeLock) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass reads only the dimensions. The stream is opened a second time
                    // because the first read consumes it.
                    opts.inJustDecodeBounds = true;
                    try (InputStream in = MainApplication.appContext.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, opts); }
                    int originalHeight = opts.outHeight;
                    int originalWidth = opts.outWidth;
                    // Downsample to roughly 80px on the shorter side
                    int sampleSize = 2;
                    // The loop stops at the first power of two that brings either side to 80 or
                    // below, and half of that is used. For 640x480: 2 gives 320x240, 4 gives
                    // 160x120, 8 gives 80x60 and stops, so the sample size is 4 and the result is
                    // 160x120. Images with a side of 160 or less are decoded at full size.
                    while (originalWidth / sampleSize > 80 && originalHeight / sampleSize > 80) {
                        sampleSize *= 2;
                    }
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = sampleSize / 2;
                    try (InputStream in = MainApplication.appContext.getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(in, null, opts); }
                }
            } catch (Exception ignored) {
            }
            // An image that cannot be opened or decoded leaves the avatar as it was.
            if (bitmap == null) {
                MainApplication.showWarning("Profile Image", "The picked image could not be read.");
                return;
            }
            this.avatarBitmap = bitmap;
            this.avatarView.setImageBitmap(bitmap);
            // The flag records that the avatar now differs from the stored profile image.
            this.imageChanged = true;
        }
    }
}
