/*
 * On any touch, dismisses the activity's location popup and clears the field, so a later touch
 * finds null and only consumes the event.
 */
package app.main;

import android.view.MotionEvent;
import android.view.View;

// Touch interceptor of the location popup: a tap closes it for good.
public final class LocationPopupTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final int kind;

    public LocationPopupTouchListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (activity.locationPopup != null) {
            activity.locationPopup.dismiss();
            activity.locationPopup = null;
        }
        // Returning true consumes the touch, so it does not reach the views underneath.
        return true;
    }
}
