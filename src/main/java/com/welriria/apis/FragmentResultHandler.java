package com.welriria.apis;

import android.os.Bundle;
import android.util.Log;

import app.core2.DeviceRegistry;

/**
 * Handles results for a target chosen by kind: kind 1 is a LeaderboardController, any other a
 * TrackViewController.
 */
public final class FragmentResultHandler implements androidx.fragment.app.k0_2, d2.j {
    public final int kind;
    public final Object target;

    public FragmentResultHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Removes the row whose key was swiped. If that key no longer maps to a row, it only logs.
     */
    public void a() {
        ManagedRecyclerView view = (ManagedRecyclerView) target;
        SectionedListFragment ctrl = view.listAdapter;
        IndexPath path = ctrl.rootAdapter.rowAt(SectionedListFragment.getSwipeHelper(ctrl).swipedKey);
        if (path != null) {
            ctrl.removeItemAt(path);
        } else {
            Log.e("++++", "SwipeFault");
        }
    }

    @Override
    public void j(Bundle res, String tag) {
        switch (kind) {
            case 1:
                if (tag.equals("LeaderDetailController")) {
                    LeaderboardController ctrl = (LeaderboardController) target;
                    ctrl.showAlerts();
                }
                break;
            default:
                TrackViewController ctrl2 = (TrackViewController) target;
                if (tag.equals("ChoiceListController")) {
                    // The constant comes first, so a missing defaultKey compares false instead of
                    // throwing.
                    if ("seasonYear".equals(res.getString("defaultKey"))) {
                        // Track data is reloaded before dataUpdated, so the refresh sees the new
                        // season.
                        DeviceRegistry.trackData.reload();
                        ctrl2.dataUpdated();
                    }
                } else if (tag.equals("TrackDetailController")) {
                    int headerRow = TrackViewController.findSection(ctrl2, "track_logs");
                    ctrl2.reloadSection(headerRow);
                }
                break;
        }
    }
}
