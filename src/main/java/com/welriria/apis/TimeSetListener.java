/*
 * Converts the hour and minute chosen in the refresh-interval picker into milliseconds. It stores
 * them under the setting key the owning `SettingsFragment` holds in `pendingKey`, then refreshes
 * that setting's summary.
 */
package com.welriria.apis;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import app.core2.AppPrefs;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final SettingsFragment owner;

    public TimeSetListener(SettingsFragment settingsFragment) {
        this.owner = settingsFragment;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Minutes rounded to the nearest 5, converted to milliseconds
        int intervalMillis = ((minute + 2) / 5 * 5 + (hourOfDay * 60)) * 60000;
        // For example, 1:13 gives (13+2)/5*5 = 15 minutes plus 60, so 75 minutes or 4,500,000 ms;
        // 0:58 rounds up to 60 minutes. The largest input, 23:59, gives 86,400,000 ms, which fits
        // in an `int`. The value comes first and the key second in this call.
        AppPrefs.putRefreshInterval(intervalMillis, this.owner.pendingKey);
        this.owner.updateListSummary(this.owner.pendingKey);
    }
}
