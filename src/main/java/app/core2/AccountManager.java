package app.core2;

import java.util.Arrays;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.welriria.apis.ProfileResultCallback;
import com.welriria.apis.SignInFragment;

import app.analytics.DispatchTask;
import app.main.MainActivity;
import callbacks.ResultCallback;
import plist.ConfigValue;
import plist.Dictionary;

// The user's Firebase e-mail/password account. The stored user (email_address, display_name,
// profile_id, profile_image; never the password) is kept as plist XML in pref firebaseID.
public final class AccountManager {
    public static AccountManager instance;

    public static final String[] MANAGE_OPTIONS_FULL = {"Edit Profile", "Sign Out", "Delete Account"};
    // the stored user changed (sign-in, sign-out, profile saved)
    public static final String PROFILE_UPDATED = ".profileUpdated";
    // Firebase signed in or out
    public static final String ACTION_CHANGED = ".accountChanged";

    public final FirebaseAuth auth;
    public Dictionary user;
    // e-mail and name of the signed-in Firebase user
    public final Dictionary profile = new Dictionary();
    // a new e-mail address waits for its confirmation mail
    public boolean emailVerifyPending;

    public AccountManager() {
        auth = FirebaseAuth.getInstance();
        user = (Dictionary) AppPrefs.getXmlDocument("firebaseID");
        if (user == null)
            user = new Dictionary();
        auth.addAuthStateListener(firebaseAuth -> MainApplication.mainHandler.post(new DispatchTask(this, firebaseAuth, 9, false)));
    }

    public static AccountManager getInstance() {
        if (instance == null)
            instance = new AccountManager();
        return instance;
    }

    // Firebase uid, null when signed out
    public String getCurrentUserId() {
        FirebaseUser current = auth.getCurrentUser();
        return current != null ? current.getUid() : null;
    }

    // the stored credentials, or null when none were ever saved
    public Dictionary savedAccount() {
        return user.getString("email_address") != null ? user : null;
    }

    // Signed out: the sign-in/sign-up dialog. Signed in: edit profile, sign out and, from the settings,
    // delete account.
    public void showManageDialog(MainActivity host, boolean fromSettings) {
        if (getCurrentUserId() == null) {
            host.showDialogFragment(SignInFragment.newInstance(false), "profileDialog");
            return;
        }
        String[] options = fromSettings ? MANAGE_OPTIONS_FULL : Arrays.copyOf(MANAGE_OPTIONS_FULL, 2);
        AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.AppAlertDialog);
        builder.setTitle("Signed in as \u201c" + user.getString("display_name") + "\u201d");
        builder.setItems(options, new ProfileActionListener(this, host));
        host.showAlert(builder.create(), "ProfileDialog", true, false);
    }

    // Applies the changes one at a time, each step calling this again without it: display name and
    // image (Firebase, the stored user and the leaderboard record), then password and e-mail address.
    public void updateProfile(Dictionary changes, ResultCallback cb) {
        FirebaseUser current = auth.getCurrentUser();
        String name = changes.getString("display_name");
        if (name != null) {
            current.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build()).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    if (cb != null)
                        cb.onResult(0, task.getException());
                    return;
                }
                user.put(name, "display_name");
                AppPrefs.putString("firebaseID", user.toXml());
                Dictionary update = new Dictionary();
                update.put(name, "display_name");
                LeaderManager.getInstance().updateProfile(update, new ProfileSaveCallback(this, changes, cb, 0));
            });
            return;
        }
        ConfigValue image = changes.get("profile_image");
        if (image != null) {
            user.put(image, "profile_image");
            AppPrefs.putString("firebaseID", user.toXml());
            Dictionary update = new Dictionary();
            update.put(image, "profile_image");
            LeaderManager.getInstance().updateProfile(update, new ProfileSaveCallback(this, changes, cb, 1));
            return;
        }
        String password = changes.getString("password");
        if (password != null) {
            current.updatePassword(password).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    if (cb != null)
                        cb.onResult(0, task.getException());
                    return;
                }
                user.remove("password");
                AppPrefs.putString("firebaseID", user.toXml());
                changes.remove("password");
                updateProfile(changes, cb);
            });
            return;
        }
        String email = changes.getString("email_address");
        if (email != null) {
            current.verifyBeforeUpdateEmail(email).addOnCompleteListener(task -> {
                if (task.isSuccessful())
                    emailVerifyPending = true;
                if (cb != null)
                    cb.onResult(0, task.getException());
            });
            return;
        }
        if (cb != null)
            cb.onResult(0, null);
    }

    // A Firebase failure becomes an alert error; a call that needs a recent sign-in asks for one.
    public void handleAuthError(Exception error, ProfileResultCallback cb) {
        if (error instanceof FirebaseAuthRecentLoginRequiredException) {
            MainApplication.showWarning("Please Sign In Again", "For your security, sign in again before making this change.");
            cb.onResult(null, error);
            return;
        }
        cb.onResult(null, AppUtils.buildError("Account Error", error.getMessage()));
    }
}
