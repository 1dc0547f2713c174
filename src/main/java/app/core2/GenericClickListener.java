/*
 * Click handler whose action depends on kind. Kinds 0 and 1 dismiss the TrackingAlert and post an
 * optional event name. Any other kind records the chosen row of a ListPreferenceDialog.
 */
package app.core2;

import android.content.DialogInterface;

public final class GenericClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;

    public GenericClickListener(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                MainApplication.currentActivity.dismissAlert("TrackingAlert");
                String action0 = (String) payload;
                // A null payload only dismisses the alert, and no event is sent.
                if (action0 != null) {
                    MainApplication.sendEvent(action0);
                }
                break;
            case 1:
                MainApplication.currentActivity.dismissAlert("TrackingAlert");
                String action1 = (String) payload;
                if (action1 != null) {
                    MainApplication.sendEvent(action1);
                }
                break;
            default:
                preference.ListPreferenceDialog picker = (preference.ListPreferenceDialog) payload;
                // whichButtonClicked is set to -1, the value of DialogInterface.BUTTON_POSITIVE,
                // so the dialog treats the row tap as a confirm.
                picker.clickedDialogEntryIndex = which;
                picker.whichButtonClicked = -1;
                dialog.dismiss();
                break;
        }
    }
}
