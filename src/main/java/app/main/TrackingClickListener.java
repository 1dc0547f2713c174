package app.main;

import android.Manifest;
import android.content.DialogInterface;

import app.core2.AccountManager;
import app.core2.AppContext;

// Buttons of the tracking prompt (0 start, 1 not now) and of the sign-in alert (2).
public final class TrackingClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public TrackingClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                activity.trackingAlert = null;
                // Tracking starts only with fine location; otherwise the permission is asked first.
                if (activity.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AppContext.getInstance().applyMode(4);
                }
                return;
            case 1:
                activity.trackingAlert = null;
                return;
            default:
                // Signed out: opens the sign-in dialog.
                AccountManager.getInstance().showManageDialog(activity, false);
        }
    }
}
