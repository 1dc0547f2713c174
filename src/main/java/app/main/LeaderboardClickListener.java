package app.main;

import callbacks.ResultCallback;

import com.welriria.apis.LeaderboardController;

// Result of a group invitation link (kind 0 app scheme, 1 web link): shows the leaderboard or the error.
public final class LeaderboardClickListener implements ResultCallback {
    public final MainActivity activity;
    public final int kind;

    public LeaderboardClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onResult(Object result, Exception error) {
        if (error != null) {
            // A non-null result means the user must sign in first.
            activity.signInError(result, error);
            return;
        }
        activity.showFragmentWithTitle(new LeaderboardController(), "Leaderboard");
    }
}
