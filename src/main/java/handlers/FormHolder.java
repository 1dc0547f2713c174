package handlers;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.core2.LeaderManager;
import callbacks.ResultCallback;

// Task completion with an owner, an id and a result callback; kind 12 (LeaderManager): the app token is
// ready, the user is authenticated with it; kind 13 (AccountManager): the Firebase account is deleted.
public final class FormHolder implements OnCompleteListener {
    public final Object owner;
    public final String id;
    public final ResultCallback callback;
    public final int kind;

    public FormHolder(Object owner, String id, ResultCallback callback, int kind) {
        this.owner = owner;
        this.id = id;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onComplete(Task task) {
        if (!task.isSuccessful()) {
            callback.onResult(null, task.getException());
            return;
        }
        switch (kind) {
            case 12:
                ((LeaderManager) owner).authenticateUser(id, (String) task.getResult(), callback);
                break;
            default:
                callback.onResult(id, null);
                break;
        }
    }
}
