package o;

import android.view.MotionEvent;
import android.view.View;

import app.main.MainActivity;

// Touch interceptor of the location popup: a tap closes it for good.
public final class x0_2 implements View.OnTouchListener {
    public final MainActivity activity;
    public final int kind;

    public x0_2(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (activity.locationPopup != null) {
            activity.locationPopup.dismiss();
            activity.locationPopup = null;
        }
        return true;
    }
}
