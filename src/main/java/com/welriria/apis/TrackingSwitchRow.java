/*
 * Switch row that turns tracking on or off through AppContext's mode and then resets the toggle to
 * the state it reads back. A switch-on that fails the notification check therefore snaps back to
 * off. ignoreChanges is raised around each programmatic setChecked so those calls skip the
 * tracking logic in onCheckedChanged.
 */
package com.welriria.apis;

import android.widget.CompoundButton;

import app.core2.AppContext;

public final class TrackingSwitchRow extends SwitchRowHolder {
    public boolean ignoreChanges;
    public final TrackViewController trackViewController;

    public TrackingSwitchRow(TrackViewController tvc) {
        super(tvc);
        trackViewController = tvc;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        boolean wasTracking = (AppContext.getInstance().mode & 4) != 0;
        // Same rule as the track info row: turning on needs checkNotificationsOnSwitch to pass,
        // and mode 4 or 20 is applied only when the state changes.
        boolean wantTracking = isChecked && TrackViewController.checkNotificationsOnSwitch(this.trackViewController, toggle);
        if (wasTracking != wantTracking) {
            AppContext.getInstance().applyMode(wantTracking ? 4 : 20);
        }
        ignoreChanges = true;
        toggle.setChecked((AppContext.getInstance().mode & 4) != 0);
        ignoreChanges = false;
    }

    @Override // com.welriria.apis.BaseRowHolder
    public final void bind(IndexPath path) {
        titleView.setText("Tracking");
        // bind sets the toggle under the flag so showing the current state is not taken as a user
        // request.
        ignoreChanges = true;
        boolean tracking = true;
        if ((AppContext.getInstance().mode & 4) == 0) {
            tracking = false;
        }
        toggle.setChecked(tracking);
        ignoreChanges = false;
    }
}
