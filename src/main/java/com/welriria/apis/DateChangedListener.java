/*
 * Keeps the leaderboard's end date from preceding its start date by resetting the end picker's
 * minimum on every date change.
 */
package com.welriria.apis;

import android.widget.DatePicker;

import app.core2.AppUtils;

public final class DateChangedListener implements DatePicker.OnDateChangedListener {
    public final LeaderboardController host;

    public DateChangedListener(LeaderboardController host) {
        this.host = host;
    }

    @Override
    public final void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        LeaderboardController controller = this.host;
        // Reads the start picker, not the callback arguments; getMonth is zero-based, hence the +
        // 1.
        controller.endPicker.setMinDate(
                AppUtils.makeDate(
                        controller.startPicker.getDayOfMonth(),
                        controller.startPicker.getMonth() + 1,
                        controller.startPicker.getYear()).getTime()
        );
    }
}
