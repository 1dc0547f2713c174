/*
 * Completion handler for a chain of Firebase account tasks, and also a CallbackToFutureAdapter
 * resolver. The six Object-typed fields are shared by both roles and cast back in each branch.
 * Kind 0 runs after the first task, sets the Firebase display name and chains a kind-1 listener.
 * Kind 1 saves the user Dictionary, then uploads it through LeaderManager. Kind 2, built by the
 * executor constructor, is used only through attachCompleter.
 */
package app.core2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.welriria.apis.ProfileResultCallback;

import java.util.concurrent.Executor;

import plist.Dictionary;

public final class AccountTaskListener implements OnCompleteListener, androidx.concurrent.futures.CallbackToFutureAdapter.Resolver {

    /**
     * The six fields hold different types for each role; only the branch matching kind knows which
     * casts are valid.
     */
    public final Object context;
    public final Object target;
    public final int kind;
    public final String email;
    public final Object profileCallback;
    public final Object lifecycleOwner;

    public AccountTaskListener(AccountManager context, String email, String password, String displayName,
                               ProfileResultCallback resultCallback, int kind) {
        this.kind = kind;
        this.context = context;
        this.email = email;
        // In the account role, the password and display name go into generic fields that
        // onComplete casts back to String.
        this.target = password;
        this.profileCallback = displayName;
        this.lifecycleOwner = resultCallback;
    }

    public AccountTaskListener(Executor executor, work.Tracer operation,
                               String label, kotlin.jvm.functions.Function0 action,
                               androidx.lifecycle.MutableLiveData state) {
        // The resolver constructor fixes kind at 2, so instances from it are told apart from
        // account listeners.
        this.kind = 2;
        this.context = executor;
        this.target = operation;
        this.email = label;
        this.profileCallback = action;
        this.lifecycleOwner = state;
    }

    @Override
    public void onComplete(Task task) {
        switch (kind) {
            case 0:
                AccountManager accountManager = ((AccountManager) context);
                String password = (String) target;
                String displayName = (String) profileCallback;
                final ProfileResultCallback resultCallback = (ProfileResultCallback) lifecycleOwner;

                // On failure the error goes to handleAuthError with the same result callback, and
                // the chain stops.
                if (task.isSuccessful()) {
                    UserProfileChangeRequest profileUpdates =
                            new UserProfileChangeRequest.Builder().setDisplayName(this.email).build();
                    // The second listener is created with kind 1, so the profile update's
                    // completion goes to the default branch.
                    accountManager.auth.getCurrentUser().updateProfile(profileUpdates).addOnCompleteListener(
                            new AccountTaskListener(accountManager, password, displayName,
                                    this.email, resultCallback, 1));
                } else {
                    accountManager.handleAuthError(task.getException(), resultCallback);
                }
                break;
            default:
                AccountManager accountManager1 = ((AccountManager) context);
                password = (String) target;
                displayName = (String) profileCallback;
                final ProfileResultCallback resultCallback1 = (ProfileResultCallback) lifecycleOwner;

                Dictionary user = accountManager1.user;
                if (task.isSuccessful()) {
                    // Dictionary.put is called value first, key second, and the stored password is
                    // removed once the account is set up.
                    user.put(this.email, "email_address");
                    user.remove("password");
                    user.put(displayName, "display_name");
                    user.put(accountManager1.auth.getCurrentUser().getUid(), "profile_id");

                    // The user is persisted before the upload starts, so the local copy is saved
                    // even if the upload fails.
                    AppPrefs.putString("firebaseID", user.toXml());
                    LeaderManager leaderManager = LeaderManager.getInstance();
                    // responseCallback is set before uploadProfile, so the upload's result goes to
                    // the caller's callback through a ResultAdapter.
                    leaderManager.responseCallback =
                            new ResultAdapter(resultCallback1, 14);
                    leaderManager.uploadProfile(user, false);

                } else {
                    accountManager1.handleAuthError(task.getException(), resultCallback1);
                }
                break;
        }
    }

    @Override
    public Object attachCompleter(androidx.concurrent.futures.CallbackToFutureAdapter.Completer completer) {
        ((Executor) context).execute(new work.OperationRunnable((work.Tracer) target,
                this.email, (kotlin.jvm.functions.Function0) profileCallback,
                (androidx.lifecycle.MutableLiveData) lifecycleOwner, completer, 0));
        // The executor runs the work asynchronously, and the completer passed to OperationRunnable
        // settles the future; the returned Unit is only the resolver's tag.
        return kotlin.Unit.INSTANCE;
    }
}
