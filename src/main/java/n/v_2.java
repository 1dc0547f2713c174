package n;

import android.widget.PopupWindow;

import app.main.MainActivity;

// Dismiss listener of MainActivity.showPopup: removes the dimming overlay from the screen.
public final class v_2 implements PopupWindow.OnDismissListener {
    public final MainActivity activity;
    public final int kind;

    public v_2(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onDismiss() {
        activity.findViewById(2131362633).setForeground(null);
    }
}
