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
        i.g_2 builder = new i.g_2(host, 2132017472);
        if (index == 1) {
            i.g_2 titled = builder.setTitle(options[1]);
            String message = host.getString(MainApplication.isTrackingEnabled ?
                    2131952020 : 2131952019);
            titled.a.g = message;
            titled.a.c = 2131231166;
            titled.b("Sign Out", new AccountActionListener(owner, 0));
            titled.a("Cancel", new DismissClickListener(3));
        } else if (index == 2) {
            i.g_2 titled = builder.setTitle(options[2]);
            String message = host.getString(MainApplication.isTrackingEnabled ?
                    2131952018 : 2131952017);
            titled.a.g = message;
            titled.a.c = 2131231166;
            titled.b("Delete Account", new AccountActionListener(owner, 1));
            titled.a("Cancel", new DismissClickListener(3));
        }
        host.showAlert(builder.create(), "ProfileActionAlert", false, false);
    }
}
