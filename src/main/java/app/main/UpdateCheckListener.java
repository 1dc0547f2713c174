/*
 * Receives the update info from Play Core and launches an immediate in-app update only when one is
 * available and that type is allowed. A failed launch shows a warning. When no update applies, the
 * user is told only if reportOnly is set; otherwise nothing happens.
 */
package app.main;

import android.content.IntentSender;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.core2.MainApplication;

// Play update info of MainActivity.checkForUpdate: starts the in-app update (result code 151) or reports none.
public final class UpdateCheckListener implements OnSuccessListener<AppUpdateInfo> {
    public final int kind;
    public final MainActivity activity;
    public final boolean reportOnly;

    public UpdateCheckListener(int kind, MainActivity activity, boolean reportOnly) {
        this.kind = kind;
        this.activity = activity;
        this.reportOnly = reportOnly;
    }

    @Override
    public void onSuccess(AppUpdateInfo info) {
        // An update that allows only the flexible type counts here as no update.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                // A new AppUpdateManager is created from the activity on each check, and the
                // result returns to that activity.
                AppUpdateManagerFactory.create(activity).startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, 151);
            } catch (IntentSender.SendIntentException e) {
                MainApplication.showWarning("Update Failed", "Unable to install update.");
            }
        } else if (reportOnly) {
            MainApplication.showWarning("No Update Available", "You have the latest version of the app.");
        }
    }
}
