package com.welriria.apis;

import app.core2.AppUtils;
import app.core2.MainApplication;
import app.main.MainActivity;
import plist.Dictionary;

/**
 * Shows a list dialog of lift details, titled with the lift name.
 */
public final class LiftDetailDialog extends i.h_2 {
    public LiftDetailDialog(MainActivity host, Dictionary lift) {
        super(host, 0);
        // Mode 0 adapter, so its rows follow the LiftsConfig key list.
        ListItemAdapter adapter = new ListItemAdapter(host, lift);
        i.g_2 builder = new i.g_2(host, R.style.DialogTheme);
        i.g_2 titled = builder.setTitle(AppUtils.formatTitle(lift.getString("name")));
        i.d_2 bld = titled.a;
        bld.p = adapter;
        // Value 5 makes taps on the rows do nothing.
        bld.q = new AlertClickListener(5);
        i.h_2 fragment = builder.create();
        fragment.f.f.setSelector(R.drawable.plainbutton);
        host.showAlert(fragment, "LiftDetailAlert", true, false);
        // Logged each time the dialog is built.
        MainApplication.logScreenView("Report", "Lift: " + lift.getString("name"));
    }
}
