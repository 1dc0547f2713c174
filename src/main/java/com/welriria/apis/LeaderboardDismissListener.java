/*
 * Turns the two date pickers held by the given controller into stored start and end dates when a
 * popup closes, then updates the range and reloads the leaderboard. The controller must still hold
 * its activity and both pickers at that point.
 */
package com.welriria.apis;

import android.widget.PopupWindow;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.LeaderManager;

/**
 * Runs when the custom date popup closes. It removes the toolbar foreground, stores the chosen range
 * and refreshes the leaderboard.
 */
public final class LeaderboardDismissListener implements PopupWindow.OnDismissListener {

    public final LeaderboardController controller;

    public LeaderboardDismissListener(LeaderboardController leaderboardController) {
        controller = leaderboardController;
    }

    @Override
    public final void onDismiss() {
        controller.pa.findViewById(R.id.toolbar).setForeground(null);
        // DatePicker months run from 0 to 11, so 1 is added: a picker set to the fifth day of its
        // first month gives makeDate(5, 1, year).
        AppPrefs.putDate("leadCustomStartDate", AppUtils.makeDate(controller.startPicker.getDayOfMonth(),
                controller.startPicker.getMonth() + 1, controller.startPicker.getYear()));
        AppPrefs.putDate("leadCustomEndDate", AppUtils.makeDate(controller.endPicker.getDayOfMonth(),
                controller.endPicker.getMonth() + 1, controller.endPicker.getYear()));
        // This runs only after both dates are stored.
        controller.updateDateRange(0, 0);
        LeaderManager.getInstance().refreshLeaderboard();
    }
}
