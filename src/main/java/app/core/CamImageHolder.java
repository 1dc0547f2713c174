package app.core;

import android.util.Log;

import app.core2.AccountManager;
import app.core2.AppPrefs;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import app.core2.ResultAdapter;
import callbacks.ResultCallback;
import plist.Dictionary;

// Results of background account and leaderboard calls: 22 replays the command that waited for a user token, 23 only logs a failure; 24 ends the
// account deletion (signed out of the leaderboard, stored user cleared).
public final class CamImageHolder implements ResultCallback {
    public final int kind;

    public CamImageHolder(int kind) {
        this.kind = kind;
    }

    @Override
    public void onResult(Object result, Exception error) {
        switch (kind) {
            case 22:
                // The user token was renewed after a 401: the command that waited for it is replayed.
                new ResultAdapter(LeaderManager.getInstance(), 13).onResult(result, error);
                break;
            case 24:
                if (error != null) {
                    MainApplication.showError(error);
                    return;
                }
                LeaderManager.getInstance().signOut();
                AccountManager.getInstance().user = new Dictionary();
                AppPrefs.remove("firebaseID");
                MainApplication.sendEvent(AccountManager.PROFILE_UPDATED);
                break;
            default:
                if (error != null)
                    Log.e("LeaderManager", String.valueOf(error.getMessage()));
                break;
        }
    }
}
