/*
 * One callback type serves three fragments, and kind picks both the cast and the handling. Kind 0
 * confirms a TrackDetailController's leaderboard post with a toast or shows the error. Kind 1 ends
 * a GroupsViewController refresh, then reloads or shows the error. Any other kind ends a
 * GroupMembersController refresh and reloads only on success, showing no error.
 */
package com.welriria.apis;

import android.widget.Toast;

import app.core2.MainApplication;

public final class ResultCallback implements callbacks.ResultCallback {
    public final int kind;
    public final androidx.fragment.app.Fragment owner;

    public ResultCallback(androidx.fragment.app.Fragment fragment, int i) {
        this.kind = i;
        this.owner = fragment;
    }

    public void onResult(Object obj, Exception error) {
        int i = this.kind;
        androidx.fragment.app.Fragment fragment = this.owner;
        // The owner must be of the type its kind implies, or the cast throws.
        if (i == 0) {
            TrackDetailController controller = (TrackDetailController) fragment;
            if (error == null) {
                Toast.makeText(controller.pa, "Statistics Posted to Leaderboard", Toast.LENGTH_SHORT).show();
            } else {
                MainApplication.showError(error);
            }
        } else if (i != 1) {
            GroupMembersController controller2 = (GroupMembersController) fragment;
            // The refresh ends whether or not the fetch failed.
            controller2.endRefresh();
            if (error == null) {
                controller2.dataUpdated();
            }
        } else {
            GroupsViewController controller3 = (GroupsViewController) fragment;
            controller3.endRefresh();
            if (error == null) {
                controller3.dataUpdated();
            } else {
                MainApplication.showError(error);
            }
        }
    }
}
