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
        AccountManager owner = this.owner;
        String[] options = AccountManager.MANAGE_OPTIONS_FULL;

        MainActivity host = this.host;
        if (index == 0) {
            host.showDialogFragment(SignInFragment.newInstance(true), "profileDialog");
            return;
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(host, 2132017472);
        if (index == 1) {
            androidx.appcompat.app.AlertDialog.Builder titled = builder.setTitle(options[1]);
            String message = host.getString(MainApplication.isTrackingEnabled ?
                    2131952020 : 2131952019);
            titled.setMessage(message);
            titled.setIcon(2131231166);
            titled.setPositiveButton("Sign Out", new AccountActionListener(owner, 0));
            titled.setNegativeButton("Cancel", new DismissClickListener(3));
        } else if (index == 2) {
            androidx.appcompat.app.AlertDialog.Builder titled = builder.setTitle(options[2]);
            String message = host.getString(MainApplication.isTrackingEnabled ?
                    2131952018 : 2131952017);
            titled.setMessage(message);
            titled.setIcon(2131231166);
            titled.setPositiveButton("Delete Account", new AccountActionListener(owner, 1));
            titled.setNegativeButton("Cancel", new DismissClickListener(3));
        }
        host.showAlert(builder.create(), "ProfileActionAlert", false, false);
    }
}
