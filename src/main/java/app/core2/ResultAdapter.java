package app.core2;

import android.util.Log;

import callbacks.ResultCallback;

/**
 * Result adapters: 12 ends the dwell-request token refresh, 13 replays the leaderboard command
 * that waited for a new app token, 14 hands the profile upload result to the sign-up form.
 */
public final class ResultAdapter implements ResultCallback {
    public final Object owner;
    public final int kind;

    public ResultAdapter(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onResult(Object result, Exception error) {
        switch (kind) {
            case 12:
                if (error != null) Log.e("DwellManager", String.valueOf(error.getMessage()));
                break;
            case 13:
                LeaderManager manager = (LeaderManager) owner;
                if (error == null) {
                    manager.retryPendingCommand();
                } else {
                    // Without a token the command cannot be replayed.
                    manager.pendingCommand = null;
                    AppPrefs.remove("leadPendingCommand");
                }
                break;
            default:
                ((ResultCallback) owner).onResult(result, error);
                break;
        }
    }
}
