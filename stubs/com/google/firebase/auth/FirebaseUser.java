// Stand-in for Firebase Auth's FirebaseUser (not served): one account of the in-memory FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Password changes and deletion never fail for a stale sign-in here, unlike Firebase, which can
 * reject them with FirebaseAuthRecentLoginRequiredException.
 */
public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    private String displayName;
    String password;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        displayName = request.getDisplayName();
        auth.notifyListeners();
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String newPassword) {
        password = newPassword;
        return Tasks.forResult(null);
    }

    // No mail goes out here: the address changes at once, as if the confirmation had been answered.
    public Task<Void> verifyBeforeUpdateEmail(String newEmail) {
        if (auth.accounts.containsKey(newEmail.toLowerCase()))
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        auth.accounts.remove(email.toLowerCase());
        email = newEmail;
        auth.accounts.put(newEmail.toLowerCase(), this);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        auth.accounts.remove(email.toLowerCase());
        if (auth.currentUser == this)
            auth.signOut();
        return Tasks.forResult(null);
    }
}
