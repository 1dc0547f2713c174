/*
 * Bridges Firebase Task completions and ResultCallback results to an optional caller callback.
 * When no callback is set, the user is shown a toast or an error instead. Mode 0 turns a token
 * task into a MainApplication.authenticate call, and any other mode only reports failures.
 */
package app.core2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import callbacks.ResultCallback;

public final class AuthResultCallback implements OnCompleteListener<String>, ResultCallback {

    public final ResultCallback callback;

    public final int mode;

    public AuthResultCallback(ResultCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public void onResult(Object value, Exception exception) {
        if (this.callback != null) {
            // The incoming value is dropped, and only the exception goes on.
            this.callback.onResult(null, exception);
        } else {
            if (exception != null) {
                MainApplication.showToast(0, "The user could not be authenticated.");
            }
        }
    }

    @Override
    public void onComplete(Task<String> task) {
        switch (mode) {
            case 0:
                if (task.isSuccessful()) {
                    // A failed task still calls authenticate, but with a null token, so the
                    // callback is reached on both paths.
                    MainApplication.authenticate((String) task.getResult(), this.callback);
                } else {
                    MainApplication.authenticate(null, this.callback);
                }
                break;
            default:
                // A successful task in this mode produces no callback at all.
                if (!task.isSuccessful()) {
                    if (this.callback != null) {
                        this.callback.onResult(null, task.getException());
                    } else {
                        MainApplication.showError(task.getException());
                    }
                }
                break;
        }
    }
}
