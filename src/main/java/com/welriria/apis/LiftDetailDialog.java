package com.welriria.apis;

import app.core2.AppUtils;
import app.core2.MainApplication;
import app.main.MainActivity;
import plist.Dictionary;

/**
 * Shows a list dialog of lift details, titled with the lift name.
 */
public final class LiftDetailDialog extends androidx.appcompat.app.AlertDialog {
    public LiftDetailDialog(MainActivity host, Dictionary lift) {
        super(host, 0);
        // Mode 0 adapter, so its rows follow the LiftsConfig key list.
        ListItemAdapter adapter = new ListItemAdapter(host, lift);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(host, R.style.DialogTheme);
        androidx.appcompat.app.AlertDialog.Builder titled = builder.setTitle(AppUtils.formatName(lift.getString("name")));
        androidx.appcompat.app.AlertDialog.Builder bld = titled;
        // Value 5 makes taps on the rows do nothing.
        bld.setAdapter(adapter, new AlertClickListener(5));
        androidx.appcompat.app.AlertDialog fragment = builder.create();
        fragment.getListView().setSelector(R.drawable.plainbutton);
        host.showAlert(fragment, "LiftDetailAlert", true, false);
        // Logged each time the dialog is built.
        MainApplication.logScreenView("Report", "Lift: " + lift.getString("name"));
    }
}
