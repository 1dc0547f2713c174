package app.main;

import android.content.DialogInterface;

import app.core2.AppContext;

// Emergency alert buttons: kind 3 shows the position, 4 sends it by SMS, 5 by e-mail, once a fix arrives.
public final class EmergencyClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public EmergencyClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Kinds 3, 4 and 5 become location modes 1, 2 and 3 for onLocationChanged.
        activity.locationMode = kind - 2;
        AppContext.getNavigator().navigate(activity, true);
    }
}
