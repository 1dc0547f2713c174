/*
 * Handles taps on the map option switches, with the mode choosing which setting the tap controls.
 * Modes 0 to 2 set one of the controller's display flags (groomed, closed, lifts), save the flag
 * to preferences and redraw the map. Any other mode saves the track-speed choice, renders the
 * day's track bitmap again for the current map, and then redraws.
 */
package com.welriria.apis;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import app.core2.AppPrefs;
import app.core2.DeviceRegistry;

public final class MapToggleClickListener implements View.OnClickListener {
    public final int mode;
    public final MapScrollViewController controller;

    public MapToggleClickListener(MapScrollViewController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
            case 0: {
                // Each case assumes the clicked view is a SwitchCompat and reads its state after
                // the toggle.
                boolean checked = ((SwitchCompat) view).isChecked();
                MapScrollViewController.setShowGroomed(this.controller, checked);
                // The value saved is read back from the controller instead of the switch, so
                // preferences hold whatever the setter actually stored.
                AppPrefs.putBoolean("showGroomed", MapScrollViewController.isShowGroomed(this.controller));
                this.controller.mapView.invalidate();
                return;
            }
            case 1: {
                boolean checked = ((SwitchCompat) view).isChecked();
                MapScrollViewController.setShowClosed(this.controller, checked);
                AppPrefs.putBoolean("showClosed", MapScrollViewController.isShowClosed(this.controller));
                this.controller.mapView.invalidate();
                return;
            }
            case 2: {
                boolean checked = ((SwitchCompat) view).isChecked();
                MapScrollViewController.setShowLifts(this.controller, checked);
                // The lifts switch is saved under "showClosedLifts", and that key is the one that
                // has to match when the preference is read back.
                AppPrefs.putBoolean("showClosedLifts", MapScrollViewController.isShowLifts(this.controller));
                this.controller.mapView.invalidate();
                return;
            }
            default: {
                AppPrefs.putBoolean("showTrackSpeed", ((SwitchCompat) view).isChecked());
                DeviceRegistry registry = DeviceRegistry.getInstance();
                // The track image depends on the speed setting, so it is rendered again for the
                // current map index and that map's log path before invalidating.
                this.controller.trackBitmap = registry.renderTrack(MapScrollViewController.getDayLog(this.controller), this.controller.mapIndex, this.controller.logPaths[this.controller.mapIndex]);
                this.controller.mapView.invalidate();
                return;
            }
        }
    }
}
