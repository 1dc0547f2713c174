/*
 * Binds one settings row to one entry of the `PushwooshManager` `allowedTags` list, showing its
 * display name and a switch for its `enabled` flag. `bind` sets the switch while `ignoreChange` is
 * true, so filling a row never counts as a user change. On a user toggle, the order is: check that
 * notifications are allowed, then check location state for the distance tag, then write the flag.
 * After writing, it restarts the controller's poll task with a two-second delay. The tag
 * dictionary is shared with `PushwooshManager`, so the flag written here is visible there at once.
 */
package com.welriria.apis;

import android.os.Handler;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import app.core2.LocationGeofenceManager;
import app.core2.MainApplication;
import app.core2.PushwooshManager;
import plist.Dictionary;

public final class PushSwitchHandler extends SwitchRowHolder {
    public final PushViewController controller;
    public Dictionary tag;
    public boolean ignoreChange;

    public PushSwitchHandler(PushViewController controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.ignoreChange) {
            return;
        }
        PushwooshManager.getInstance().getClass();
        boolean hasPush = PushwooshManager.hasPushNotificationsEnabled();
        SwitchCompat switchCompat = this.toggle;
        PushViewController poll = this.controller;
        // Without notification permission, nothing is written to the tag: an alert offers to
        // configure notifications, and the switch is forced back off.
        if (!hasPush) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(poll.pa, R.style.AlertDialogStyle);
            builder.setIcon(R.drawable.alert_icon);
            builder.setTitle("Allow Notifications");
            builder.setMessage("To alert you when friends share their locations, or the resort has sent you a message, the app needs your permission to display notifications.");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton("Configure\u2026", new MultiActionClickListener(this, 1));
            builder.setNegativeButton("Not Now", new AlertClickListener(8));
            poll.pa.showAlert(builder.create(), "PushNoteAlert", false, true);
            // `ignoreChange` brackets the revert so that `setChecked(false)` does not re-enter
            // this handler and act on the tag.
            this.ignoreChange = true;
            switchCompat.setChecked(false);
            this.ignoreChange = false;
            return;
        }
        if ("basedistance".equals(this.tag.getString("pw_notification_tag_name")) && isChecked) {
            LocationGeofenceManager.getInstance().getClass();
            // A region state of -1 means location must be requested first. Here
            // `setChecked(false)` runs without `ignoreChange`, so the handler runs again with
            // `isChecked` false, skips this branch, stores false and reschedules the poll.
            if (LocationGeofenceManager.regionState == -1) {
                poll.pa.requestPermission("android.permission.ACCESS_FINE_LOCATION");
                switchCompat.setChecked(false);
                return;
            }
        }
        // The value comes first and the key second in this `put` call.
        this.tag.put(isChecked, "enabled");
        Handler handler = MainApplication.mainHandler;
        // Removing before posting collapses rapid toggles into one poll run two seconds after the
        // last one, provided `getPollTask` returns the same `Runnable` each time.
        handler.removeCallbacks(PushViewController.getPollTask(poll));
        handler.postDelayed(PushViewController.getPollTask(poll), 2000L);
    }

    @Override
    public final void bind(IndexPath indexPath) {
        // The adapter row index is used directly as the index into `allowedTags`.
        Dictionary entry = (Dictionary) PushwooshManager.getInstance().allowedTags.get(indexPath.row);
        this.tag = entry;
        String str = entry.getString("display_name");
        this.titleView.setText(str);
        this.ignoreChange = true;
        this.toggle.setChecked(this.tag.getBoolean("enabled"));
        this.ignoreChange = false;
    }
}
