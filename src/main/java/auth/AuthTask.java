package auth;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Runs after AuthManager.tokenTask and gives the attestation token that goes out as the
 * RT-Signature header. No attestation service can be had here: this stands in for it with a
 * random device token, which the stand-in server accepts.
 */
public final class AuthTask implements Continuation<Void, Task<String>> {
    public final AuthManager manager;
    public final int kind;

    public AuthTask(AuthManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public Task<String> then(Task<Void> task) {
        return Tasks.forResult(UUID.randomUUID().toString());
    }
}
