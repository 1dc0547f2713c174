/*
 * Builds a separate AlertDialog that lists a lift's details through a ListItemAdapter, titled with
 * the formatted lift name. The constructor hands that dialog to the host activity to show and logs
 * a screen view. List taps use AlertClickListener code 5, which takes no action.
 */
package com.welriria.apis;

import app.core2.AppUtils;
import app.core2.MainApplication;
import app.main.MainActivity;
import plist.Dictionary;

public final class LiftDetailDialog extends androidx.appcompat.app.AlertDialog {
    public LiftDetailDialog(MainActivity host, Dictionary lift) {
        super(host, 0);
        ListItemAdapter adapter = new ListItemAdapter(host, lift);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(host, R.style.DialogTheme);
        builder.setTitle(AppUtils.formatName(lift.getString("name")));
        builder.setAdapter(adapter, new AlertClickListener(5));
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.getListView().setSelector(R.drawable.plainbutton);
        host.showAlert(dialog, "LiftDetailAlert", true, false);
        MainApplication.logScreenView("Report", "Lift: " + lift.getString("name"));
    }
}
