package com.welriria.apis;

import com.google.android.material.tabs.TabLayout;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.LeaderManager;
import plist.StringValue;
import plist.DictionaryList;

/**
 * kind 0 handles the season tabs and any other value handles the stat tabs.
 */
public final class TabSelectionListener2 implements TabLayout.OnTabSelectedListener {
    public final int kind;
    public final LeaderboardController owner;

    public TabSelectionListener2(LeaderboardController leaderboardController, int i) {
        this.kind = i;
        this.owner = leaderboardController;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        int i;
        int i2 = this.kind;
        LeaderboardController leaderboardController = this.owner;
        if (i2 != 0) {
            // leadOrderMode indexes statKeys and both label arrays, so it must stay within their
            // length.
            int intPref = AppPrefs.getIntPref("leadOrderMode");
            int i3 = tab.getPosition();
            // The ordering stat goes into order_by and the other two are requested as additional
            // properties, so every row carries all three.
            if (i3 == leaderboardController.daysTabIndex) {
                LeaderManager.getInstance().leaderboardParams.put("total_days_skied", "order_by");
                LeaderManager.getInstance().additionalProperties = new DictionaryList(new StringValue(LeaderboardController.statKeys[intPref]), new StringValue("total_tracks"));
            } else if (i3 == leaderboardController.tracksTabIndex) {
                LeaderManager.getInstance().leaderboardParams.put("total_tracks", "order_by");
                LeaderManager.getInstance().additionalProperties = new DictionaryList(new StringValue(LeaderboardController.statKeys[intPref]), new StringValue("total_days_skied"));
            } else {
                int intPref2 = AppPrefs.getIntPref("leadOrderMode");
                // The first stat tab is relabelled with the chosen stat in metric or imperial
                // units.
                TabLayout.Tab h = leaderboardController.statTabs.getTabAt(0);
                String[] strArr = LeaderboardController.metricLabels;
                String[] strArr2 = LeaderboardController.imperialLabels;
                h.setText(AppUtils.useMetric ? strArr[intPref2] : strArr2[intPref2]);
                LeaderManager.getInstance().leaderboardParams.put(LeaderboardController.statKeys[intPref2], "order_by");
                LeaderManager.getInstance().additionalProperties = new DictionaryList(new StringValue("total_days_skied"), new StringValue("total_tracks"));
            }
            AppPrefs.putInt2(i3, "leadSelectedOrder");
            // Until the view exists, only the params and prefs change; no refresh is requested.
            if (leaderboardController.viewCreated) {
                LeaderManager.getInstance().refreshLeaderboard();
                return;
            }
            return;
        }
        // With a single season tab, span mode 4 is used whatever the tab's index.
        if (leaderboardController.seasonTabs.getTabCount() > 1) {
            i = tab.getPosition();
        } else {
            i = 4;
        }
        leaderboardController.updateDateRange(i, AppPrefs.getIntPref("leadSeasonOffset"));
        AppPrefs.putInt2(i, "leadSpanMode");
        if (leaderboardController.viewCreated) {
            LeaderManager.getInstance().refreshLeaderboard();
        }
    }

    /**
     * Reselecting repeats the handling of a selection for the same tab.
     */
    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
        int i = this.kind;
        onTabSelected(tab);
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }
}
