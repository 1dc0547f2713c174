package auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The device-attestation step in front of every app-token request (/api/v1/auth): AuthTask
 * gives the token that signs that request. No attestation service is served here, so tokenTask is
 * ready at once and AuthTask stands in for the service.
 */
public final class AuthManager {
    public final Task<Void> tokenTask = Tasks.forResult(null);
    public final Executor executor = Executors.newSingleThreadExecutor();
}
