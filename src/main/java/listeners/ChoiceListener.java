package listeners;

import android.os.Bundle;

import androidx.fragment.app.FragmentResultListener;

import app.core2.LeaderManager;

/**
 * Result of a choice dialog. Kind 24: the leaderboard display choice of the groups screen, sent
 * to the server as the user's is_private setting.
 */
public final class ChoiceListener implements FragmentResultListener {
    public final int kind;

    public ChoiceListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        if (kind == 24 && "leaderboardHideName".equals(result.getString("defaultKey")))
            LeaderManager.getInstance().uploadProfile(null, true);
    }
}
