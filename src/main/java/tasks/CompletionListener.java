/*
 * Reports how a task ended. On success it shows a warning-style alert naming the e-mail address
 * the reset went to; otherwise it shows the task's exception as an error.
 */
package tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.core2.MainApplication;

// Completion of the password-reset e-mail request of the sign-in dialog (kind 14).
public final class CompletionListener implements OnCompleteListener {
    /**
     * Used to name the address in the success message.
     */
    public final String email;
    public final int kind;
    public final boolean flag;

    public CompletionListener(String email, int kind, boolean flag) {
        this.email = email;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            MainApplication.showWarning("Password Reset", "Password reset email sent to " + email);
        } else {
            MainApplication.showError(task.getException());
        }
    }
}
