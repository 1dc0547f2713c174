/*
 * Reacts to tab selection on a LeaderboardController by rewriting LeaderManager's leaderboard
 * query and saving the choice in AppPrefs. Kind 0 handles the season tabs and sets the date span.
 * Any other kind handles the ordering tabs, choosing order_by and two additional stats. Either
 * way, the leaderboard is refreshed only once the controller's view has been created.
 */
package com.welriria.apis;

import com.google.android.material.tabs.TabLayout;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.LeaderManager;
import plist.ConfigNumber;
import plist.DictionaryList;

public final class LeaderboardTabListener implements TabLayout.OnTabSelectedListener {
    public final int kind;
    public final LeaderboardController owner;

    public LeaderboardTabListener(LeaderboardController controller, int kind) {
        this.kind = kind;
        this.owner = controller;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        int spanMode;
        int kind = this.kind;
        LeaderboardController leaderboardController = this.owner;
        // Ordering tabs: the days and tracks tabs are matched by their stored indexes, and any
        // other position counts as the stat tab.
        if (kind != 0) {
            int orderMode = AppPrefs.getIntPref("leadOrderMode");
            int position = tab.getPosition();
            if (position == leaderboardController.daysTabIndex) {
                LeaderManager.getInstance().leaderboardParams.put("total_days_skied", "order_by");
                // The additional properties are always the two metrics that are not used for
                // ordering. For example, ordering by days adds statKeys[leadOrderMode] and
                // total_tracks.
                LeaderManager.getInstance().additionalProperties = new DictionaryList(new ConfigNumber(LeaderboardController.statKeys[orderMode]), new ConfigNumber("total_tracks"));
            } else if (position == leaderboardController.tracksTabIndex) {
                LeaderManager.getInstance().leaderboardParams.put("total_tracks", "order_by");
                LeaderManager.getInstance().additionalProperties = new DictionaryList(new ConfigNumber(LeaderboardController.statKeys[orderMode]), new ConfigNumber("total_days_skied"));
            } else {
                int statIndex = AppPrefs.getIntPref("leadOrderMode");
                TabLayout.Tab firstTab = leaderboardController.statTabs.getTabAt(0);
                String[] metricLabels = LeaderboardController.metricLabels;
                String[] imperialLabels = LeaderboardController.imperialLabels;
                // The stat tab's label is taken from metricLabels or imperialLabels at the saved
                // leadOrderMode index, following the unit setting.
                firstTab.setText(AppUtils.useMetric ? metricLabels[statIndex] : imperialLabels[statIndex]);
                LeaderManager.getInstance().leaderboardParams.put(LeaderboardController.statKeys[statIndex], "order_by");
                LeaderManager.getInstance().additionalProperties = new DictionaryList(new ConfigNumber("total_days_skied"), new ConfigNumber("total_tracks"));
            }
            // The tab position is saved, not the order key.
            AppPrefs.putInt(position, "leadSelectedOrder");
            // Before the view exists only the query parameters change, and no refresh is made.
            if (leaderboardController.viewCreated) {
                LeaderManager.getInstance().refreshLeaderboard();
                return;
            }
            return;
        }
        // A lone season tab would report position 0, so span mode 4 is used in that case.
        if (leaderboardController.seasonTabs.getTabCount() > 1) {
            spanMode = tab.getPosition();
        } else {
            spanMode = 4;
        }
        // The date range is updated before the span mode is stored, using the saved season offset.
        leaderboardController.updateDateRange(spanMode, AppPrefs.getIntPref("leadSeasonOffset"));
        AppPrefs.putInt(spanMode, "leadSpanMode");
        if (leaderboardController.viewCreated) {
            LeaderManager.getInstance().refreshLeaderboard();
        }
    }

    /**
     * Reselecting repeats the handling of a selection for the same tab.
     */
    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
        onTabSelected(tab);
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }
}
