/*
 * Handles a button press in an alert dialog by switching on the code given at construction, so one
 * listener class serves many dialogs. Most codes do nothing beyond the press itself. The others
 * write a preference flag, post an app event, refresh tickets, cancel or dismiss the dialog, turn
 * cloud use off, or select a group from the last push link's sharedGroup parameter. Any code not
 * listed, including a negative one, opens that link in a web view.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.net.Uri;

import java.util.Date;

import app.core2.AppContext;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import app.core2.PushwooshManager;
import app.core2.TicketManager;

public final class AlertClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the action in onClick and is fixed for the listener's lifetime; the button index
     * passed to onClick is never consulted.
     */
    public final int which;

    public AlertClickListener(int w) {
        which = w;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dia, int btn) {
        switch (which) {
            case 0:
            case 1:
            case 2:
            case 3:
                return;
            case 4:
                // The flag is written before the event is sent, so anything reacting to the event
                // already reads the new consent value.
                AppPrefs.putBoolean("leaderConsentOK", true);
                MainApplication.sendEvent(LeaderManager.LEAD_USER_UPDATED);
                return;
            case 5:
            case 6:
            case 7:
            case 8:
                return;
            case 9:
                TicketManager.getInstance().refreshTickets();
                return;
            case 10:
            case 11:
                return;
            case 12:
                AppPrefs.putBoolean("stravaConsentShown", false);
                return;
            case 13:
                return;
            case 14:
                // Stores the start of today rather than the current time, so every press on the
                // same calendar day stores the same date.
                AppPrefs.putDate("versionCheckDate", AppUtils.startOfDay(new Date()));
                return;
            case 15:
            case 16:
            case 17:
            case 18:
                return;
            case 19:
                AppPrefs.putBoolean("declinedToRate", true);
                return;
            case 20:
                return;
            case 21:
                dia.cancel();
                return;
            case 22:
                dia.cancel();
                return;
            case 23:
                dia.dismiss();
                return;
            case 24:
                AppPrefs.putBoolean("cloudFirstRun", true);
                // Marks the cloud first run as handled and turns cloud use off with
                // setUseCloud(0).
                MainApplication.setUseCloud(0);
                return;
            case 25:
            case 26:
            case 27:
                return;
            case 28:
                int id = 0;
                try {
                    id = Integer.parseInt(Uri.parse(PushwooshManager.lastLink).getQueryParameter("sharedGroup"));
                } catch (Exception e) {
                    // a missing or malformed group id falls back to 0
                }
                AppContext.getInstance().setSelectedGroup(id);
                return;
            default:
                WebViewController fragment = WebViewController.newInstance(PushwooshManager.lastLink, MainApplication.appName);
                MainApplication.currentActivity.showDialogFragment(fragment, "dialog");
                return;
        }
    }
}
