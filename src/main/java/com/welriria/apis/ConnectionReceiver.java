/*
 * Broadcast receiver whose behaviour is chosen by the kind given at construction. Kind 0 ignores
 * every intent. Kind 1 handles two Strava upload actions: an error action shows the Exception
 * carried in the "noteTag" extra, and an authorised action shows how to post activities. Every
 * other kind shows only the error case.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core2.MainApplication;
import app.core2.StravaUploader;

public final class ConnectionReceiver extends BroadcastReceiver {
    public final int kind;

    public ConnectionReceiver(int i) {
        this.kind = i;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch(this.kind) {
            case 0:
                break;
            case 1:
                // The string constants are compared against the action, so an intent with a null
                // action simply matches neither branch.
                if(StravaUploader.stravaErrorAction.equals(intent.getAction())) {
                    MainApplication.showError(((Exception)intent.getSerializableExtra("noteTag")));
                }
                else if(StravaUploader.stravaAuthorizedAction.equals(intent.getAction())) {
                    MainApplication.showWarning("Connected with Strava"
                            , "After you have finished each day\'s activity, go to the Tracking Detail screen to post the activity to Strava.");
                }

                break;
            default:
                if(StravaUploader.stravaErrorAction.equals(intent.getAction())) {
                    MainApplication.showError(((Exception)intent.getSerializableExtra("noteTag")));
                }
                
                break;
        }
    }
}
