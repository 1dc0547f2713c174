/*
 * Uses a 24-hour `TimePickerDialog` to pick a refresh interval as hours and minutes.
 * `onTimeChanged` snaps each minute change to a 5-minute step away from the last accepted minute,
 * wraps across the hour, and never allows 0:00. `minute` holds the last accepted value.
 * `updatingMinute` stops the dialog's own `setMinute` call from being snapped a second time. The
 * title is reapplied on every change.
 */
package com.welriria.apis;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public final class RefreshIntervalDialog extends TimePickerDialog {
    public final String title;
    public int minute;
    public boolean updatingMinute;

    public RefreshIntervalDialog(Context context, TimeSetListener listener, int hour, int minute, CharSequence name) {
        super(context, listener, hour, minute, true);
        this.minute = minute;
        this.updatingMinute = false;
        // For example, the name "Weather" gives the title "Weather Refresh Interval".
        this.title = String.format("%s Refresh Interval", name);
        setCanceledOnTouchOutside(true);
        setTitle(this.title);
    }

    @Override
    public final void onTimeChanged(TimePicker tp, int hourOfDay, int minute) {
        super.onTimeChanged(tp, hourOfDay, minute);
        setTitle(this.title);
        if (this.updatingMinute) {
            return;
        }
        // Step the minute in increments of 5, never allowing a zero interval
        int i = this.minute;
        // Any upward move advances by 5 and any downward move goes back by 5. A jump to 59 counts
        // as downward, so from 0 the value becomes -5, which wraps to 55. At hour 0, stepping down
        // from 5 gives 0, which is forced back to 5; an unchanged minute is kept.
        if (minute >= i && minute != 59) {
            if (minute > i) {
                i += 5;
                this.minute = i;
            }
        } else {
            i -= 5;
            this.minute = i;
        }
        if (i < 0) {
            i += 60;
            this.minute = i;
        }
        this.minute = i % 60;
        if (this.minute == 0 && hourOfDay == 0) {
            this.minute = 5;
        }
        // `setMinute` calls back into `onTimeChanged`; with the flag set, that nested call only
        // resets the title and leaves `minute` alone.
        this.updatingMinute = true;
        tp.setMinute(this.minute);
        this.updatingMinute = false;
    }
}
