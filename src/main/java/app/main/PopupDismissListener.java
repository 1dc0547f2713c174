package app.main;

import android.widget.PopupWindow;

// Dismiss listener of MainActivity.showPopup: removes the dimming overlay from the screen.
public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final MainActivity activity;
    public final int kind;

    public PopupDismissListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onDismiss() {
        activity.findViewById(R.id.root).setForeground(null);
    }
}
