package app.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

// Kind 0 asks the system for the permission; kind 1 opens the app's settings page.
public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String permission;
    public final int kind;

    public PermissionClickListener(MainActivity activity, String permission, int kind) {
        this.activity = activity;
        this.permission = permission;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            // A denial is stored under the permission's name by onRequestPermissionsResult.
            activity.requestPermissionFromUser(permission);
            return;
        }
        Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettings.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(appSettings);
    }
}
