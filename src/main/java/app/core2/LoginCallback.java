/*
 * Drives an email sign-in in two steps. First, onComplete receives the Firebase sign-in task and,
 * on success, asks LeaderManager for the user's profile with a new LoginCallback. That callback's
 * onResult then saves the user locally, or signs out if the profile load failed. The caller's
 * ProfileResultCallback is called once in onResult, or through handleAuthError when sign-in fails.
 */
package app.core2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.welriria.apis.ProfileResultCallback;
import app.core.CamImageHolder;

import callbacks.ResultCallback;
import plist.Dictionary;

public final class LoginCallback implements ResultCallback, OnCompleteListener {
    public final String email;
    public final String password;
    public final AccountManager owner;
    public final ProfileResultCallback callback;

    public LoginCallback(AccountManager owner, String email, String password,
                         ProfileResultCallback callback) {
        this.owner = owner;
        this.email = email;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void onResult(Object result, Exception exception) {
        FirebaseAuth firebaseAuth = owner.auth;
        Dictionary user = owner.user;
        if (exception == null) {
            user.put(email, "email_address");
            user.remove("password");
            // Display name and uid come from the Firebase user just signed in; getCurrentUser is
            // assumed non-null here.
            user.put(firebaseAuth.getCurrentUser().getDisplayName(), "display_name");
            user.put(firebaseAuth.getCurrentUser().getUid(), "profile_id");
            AppPrefs.putString("firebaseID", user.toXml());
            MainApplication.sendEvent(AccountManager.PROFILE_UPDATED);
            MainApplication.logEvent(null, "login");

            String currentEmail = LeaderManager.getInstance().currentUserInfo.getString("email_address");
            if (!email.equalsIgnoreCase(currentEmail)) {
                Dictionary profile = new Dictionary();
                profile.put(email, "email_address");
                LeaderManager.getInstance().updateProfile(profile, new CamImageHolder(23));
            }
        } else {
            // A failed profile load signs out again, so Firebase and the local profile do not
            // disagree.
            firebaseAuth.signOut();
        }
        // Called on both paths, with a null exception on success.
        this.callback.onResult(null, exception);
    }

    @Override
    public void onComplete(Task task) {
        if (!task.isSuccessful()) {
            this.owner.handleAuthError(task.getException(), this.callback);
        } else {
            LeaderManager.getInstance().loadUserProfile(
                    this.owner.auth.getCurrentUser().getUid(),
                    new LoginCallback(this.owner, this.email, this.password, this.callback));
        }
    }
}
