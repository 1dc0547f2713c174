package app.core2;

import android.content.DialogInterface;

import com.google.firebase.auth.FirebaseAuth;
import app.core.CamImageHolder;
import handlers.FormHolder;

import plist.Dictionary;

public final class AccountActionListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick: 0 signs out, and every other value deletes the account.
     */
    public final int kind;
    public final AccountManager owner;

    public AccountActionListener(AccountManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                FirebaseAuth firebaseAuth = owner.auth;
                firebaseAuth.signOut();
                // Checks that signOut actually cleared the user before local state is touched, so
                // a failed sign-out leaves the stored profile as it was.
                if (firebaseAuth.getCurrentUser() == null) {
                    LeaderManager.getInstance().signOut();
                    Dictionary user = owner.user;
                    // Dropping profile_id and re-saving the Dictionary as XML under firebaseID
                    // makes the persisted profile signed-out as well.
                    user.remove("profile_id");
                    AppPrefs.putString("firebaseID", user.toXml());
                    MainApplication.sendEvent(AccountManager.PROFILE_UPDATED);
                } else {
                    MainApplication.showError(AppUtils.buildError(
                            "Error Siging Out",
                            "Please try again."));
                }
                break;
            }

            default: {
                CamImageHolder callback = new CamImageHolder(24);
                FirebaseAuth firebaseAuth = owner.auth;
                // With no signed-in user, nothing is deleted and no callback runs.
                if (firebaseAuth.getCurrentUser() != null) {
                    // The id is read before delete() is started, so the completion listener still
                    // has it once the user is gone.
                    String userId = owner.getCurrentUserId();
                    firebaseAuth.getCurrentUser()
                            .delete()
                            .addOnCompleteListener(new FormHolder(owner, userId, callback, 13));
                }
                break;
            }
        }
    }
}
