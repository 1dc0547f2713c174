/*
 * Shows a dialog that asks for an email address or an access key and checks what was typed, all
 * driven by the addressCollectionDictionary entry of the stored settings. The constructor reads
 * that dictionary and onCreate captures the host activity. onCreateDialog then builds the view,
 * filling the message, logo, placeholder and a seasonal background from the dictionary.
 * canSubmitAccess reads addressField, which exists only after onCreateDialog has run. On success
 * it records providedEmail and dismisses; otherwise it leaves the dialog open.
 */
package com.welriria.apis;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import handlers.ResultCallbackImpl;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.MainApplication;
import app.core2.NetworkCache;
import app.main.MainActivity;
import plist.Dictionary;

public class AccessDialogFragment extends DialogFragment {
    /**
     * Read once at construction. Its accessMode value, "email" or "key", decides both the buttons
     * shown and how canSubmitAccess judges the input.
     */
    public final Dictionary addressDictionary;
    public EditText addressField;
    public AlertDialog dialog;
    public MainActivity activity;

    public AccessDialogFragment() {
        this.addressDictionary = (Dictionary) MainApplication.storage.settings.get("addressCollectionDictionary");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast to MainActivity, so hosting this fragment in any other activity throws here;
        // onCreateDialog uses the field for its inflater and builder.
        this.activity = (MainActivity) getActivity();
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View addressEntry = inflater.inflate(R.layout.address_entry, null);
        ImageView backgroundImage = addressEntry.findViewById(R.id.background_imageView);
        TextView messageLabel = addressEntry.findViewById(R.id.message_textView);

        messageLabel.setText(addressDictionary.getString("message"));
        // The summer flag of the stored state picks between two background drawables, looked up by
        // name.
        Drawable drawable = MainApplication.getDrawableByName(
                MainApplication.storage.summer ? "homebackground_summer" : "homebackground");
        backgroundImage.setImageDrawable(drawable);

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                activity, R.style.AlertDialogV7);

        // The Send button gets no listener here, and the title comes from the pageTitle argument.
        builder.setView(addressEntry).setTitle(this.getArguments().getString("pageTitle")).setPositiveButton("Send", null);
        if (addressDictionary.getString("accessMode").equals("email")) {
            builder.setNegativeButton("Skip", new AlertClickListener(0));
            // Stores the current time in whole seconds since the epoch, cast to int, each time an
            // email-mode dialog is built.
            AppPrefs.putInt((int) (System.currentTimeMillis() / 1000L), "emailCheckDate");
        }

        dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(this, 0));

        backgroundImage.setOnTouchListener(new HideKeyboardTouchListener(this, 0));
        ImageView logoImageView = addressEntry.findViewById(R.id.logo_imageView);
        String logoImage = addressDictionary.getString("logoImage");
        drawable = MainApplication.getDrawableByName(logoImage);
        logoImageView.setImageDrawable(drawable);

        addressField = addressEntry.findViewById(R.id.address_editText);
        addressField.setHint(addressDictionary.getString("placeholder"));
        // Keyboard actions in the address field go to an EditorActionListener that holds this
        // fragment.
        addressField.setOnEditorActionListener(new EditorActionListener(this));

        return dialog;
    }

    /**
     * Returns true and dismisses when the trimmed input passes the check for the current mode, and
     * false otherwise. Because the text is trimmed first, a correct value typed with surrounding
     * spaces still passes.
     */
    public static boolean canSubmitAccess(AccessDialogFragment dialog) {
        final Dictionary addressDictionary = dialog.addressDictionary;

        final String address = dialog.addressField.getText().toString().trim();
        if (addressDictionary.getString("accessMode").equals("email") &&
                AppUtils.emailPattern.matcher(address).find(0)) {
            final JSONObject params = new JSONObject();

            try {
                final String url = addressDictionary.getString("url");

                params.put("address", dialog.addressField.getText().toString().trim());
                final String json = params.toString();
                final RequestCallback callback = new RequestCallback(0);
                final MediaType type = MediaType.get("application/json; charset=utf-8");
                final Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.method("POST", RequestBody.create(json, type));
                // The request is queued, not awaited. RequestCallback kind 0 only logs failures
                // and HTTP errors, so the dialog closes whatever the server answers.
                NetworkCache.enqueue(builder.build(), new ResultCallbackImpl(callback, 0));
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }

            // Reached even when building the request threw, since the catch above only prints the
            // message.
            AppPrefs.putBoolean("providedEmail", true);
            dialog.dismiss();
            return true;
        }

        // Key mode compares the trimmed input with accessKey using equals, so case and inner
        // spaces must match exactly.
        if (addressDictionary.getString("accessMode").equals("key") &&
                address.equals(addressDictionary.getString("accessKey"))) {
            AppPrefs.putBoolean("providedEmail", true);
            dialog.dismiss();
            return true;
        }

        // Any other mode, or input that fails the check, leaves the dialog showing.
        return false;
    }
}
