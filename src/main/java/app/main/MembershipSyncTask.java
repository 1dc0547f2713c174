package app.main;

import app.core2.AccountManager;
import app.core2.LeaderManager;

// Start-up sync run 2 s after the main activity is created: a signed-in user gets fresh group memberships.
public final class MembershipSyncTask implements Runnable {
    public final AccountManager accountManager;
    public final LeaderManager leaderManager;
    public final int kind;

    public MembershipSyncTask(AccountManager accountManager, LeaderManager leaderManager, int kind) {
        this.accountManager = accountManager;
        this.leaderManager = leaderManager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (accountManager.getCurrentUserId() != null && leaderManager.isSignedIn()) {
            leaderManager.fetchMemberships(null);
        }
    }
}
