/*
 * Lets a target object act as both a fragment result listener and a swipe-refresh listener, with
 * kind choosing the target's type and the reaction. For refreshes, kind 2 refreshes a list
 * controller and any other kind deletes the row recorded by a swipe helper. For fragment results,
 * kind 1 re-shows leaderboard alerts. Other kinds reload a track view after a season-year choice
 * or when track details return.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.util.Log;

import app.core2.DeviceRegistry;

public final class FragmentResultHandler implements androidx.fragment.app.FragmentResultListener, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
    public final int kind;
    public final Object target;

    public FragmentResultHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 2 starts the controller's refresh. Otherwise removes the row whose key was swiped. If that key no longer maps to a row, it only logs.
     */
    @Override
    public void onRefresh() {
        // kind 2: pull-to-refresh on the list controller
        if (kind == 2) {
            ((SectionedListController) target).startRefresh();
            return;
        }
        ManagedRecyclerView swipeHelper = (ManagedRecyclerView) target;
        SectionedListController ctrl = swipeHelper.listController;
        // The swipe helper's recorded swipedKey is resolved with rowAt, the same lookup
        // BaseRowHolder uses for adapter positions, so a key that no longer maps to a row gives
        // null.
        IndexPath path = ctrl.rootAdapter.rowAt(SectionedListController.getSwipeHelper(ctrl).swipedKey);
        if (path != null) {
            ctrl.removeItemAt(path);
        } else {
            Log.e("++++", "SwipeFault");
        }
    }

    @Override
    public void onFragmentResult(String tag, Bundle res) {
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
                    // Only a choice whose defaultKey is "seasonYear" reloads the device registry
                    // before the view refreshes its data; other choices are ignored.
                    if ("seasonYear".equals(res.getString("defaultKey"))) {
                        DeviceRegistry.getInstance().reload();
                        ctrl2.dataUpdated();
                    }
                } else if (tag.equals("TrackDetailController")) {
                    // Only the track_logs section is reloaded, found by name rather than by a
                    // fixed index.
                    int headerRow = TrackViewController.findSection(ctrl2, "track_logs");
                    ctrl2.reloadSection(headerRow);
                }
                break;
        }
    }
}
