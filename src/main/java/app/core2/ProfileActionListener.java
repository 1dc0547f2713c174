/*
 * Handles the account menu: row 0 opens the sign-in dialog fragment, and rows 1 and 2 build a
 * confirmation alert. The alert's confirm button is an AccountActionListener that signs out (kind
 * 0) or deletes the account (kind 1). The message wording changes when tracking is enabled.
 */
package app.core2;

import android.content.DialogInterface;

import app.main.DismissClickListener;
import app.main.MainActivity;
import com.welriria.apis.SignInFragment;

public final class ProfileActionListener implements DialogInterface.OnClickListener {
    public final AccountManager owner;
    public final MainActivity host;

    public ProfileActionListener(AccountManager owner, MainActivity host) {
        this.owner = owner;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        // Row titles are read from the same array the menu shows, so index and title stay matched.
        String[] options = AccountManager.MANAGE_OPTIONS_FULL;

        if (index == 0) {
            host.showDialogFragment(SignInFragment.newInstance(true), "profileDialog");
            // Returns early, so row 0 never builds an alert.
            return;
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(host, R.style.AppAlertDialog);
        if (index == 1) {
            builder.setTitle(options[1]);
            // With tracking on, a different message is shown to reflect its effect on tracking.
            String message = host.getString(MainApplication.isTrackingEnabled ?
                    R.string.sign_out_message_tracking : R.string.sign_out_message);
            builder.setMessage(message);
            builder.setIcon(R.drawable.ic_info);
            builder.setPositiveButton("Sign Out", new AccountActionListener(owner, 0));
            builder.setNegativeButton("Cancel", new DismissClickListener(3));
        } else if (index == 2) {
            builder.setTitle(options[2]);
            String message = host.getString(MainApplication.isTrackingEnabled ?
                    R.string.delete_account_message_tracking : R.string.delete_account_message);
            builder.setMessage(message);
            builder.setIcon(R.drawable.ic_info);
            builder.setPositiveButton("Delete Account", new AccountActionListener(owner, 1));
            builder.setNegativeButton("Cancel", new DismissClickListener(3));
        }
        // For rows 1 and 2, the finished alert is shown under the ProfileActionAlert tag.
        host.showAlert(builder.create(), "ProfileActionAlert", false, false);
    }
}
