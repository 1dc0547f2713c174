package com.welriria.app;

import android.content.IntentFilter;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welriria.apis.PopupActionListener;

import app.analytics.SwitchTask;
import app.core2.MainApplication;
import app.main.MainActivity;
import app.receiver.AppBroadcastReceiver;
import plist.Dictionary;

/**
 * Link-push holder: keep() keeps the last silent link push, show() shows it in a popup while the app
 * is in front ("Open" shows its url, "Close" dismisses).
 */
public final class LinkPushPopup {
    public static LinkPushPopup instance;

    public final int kind;
    // push data Dictionary, "url" = link
    public Object push;
    // the PopupWindow on screen
    public Object popup;

    public LinkPushPopup(int kind) {
        this.kind = kind;
        AppBroadcastReceiver receiver = new AppBroadcastReceiver(this, 7);
        MainApplication.localBroadcaster.registerReceiver(receiver, new IntentFilter(".appToForeground"));
    }

    public void keep(Dictionary push) {
        this.push = push;
        if (MainApplication.isAppForeground) show();
    }

    public void show() {
        MainActivity activity = MainApplication.currentActivity;
        if (this.push == null || activity == null) return;
        Dictionary push = (Dictionary) this.push;
        // A popup still on screen is replaced; its dismissal clears push, so the push is kept again.
        if (this.popup != null) new SwitchTask(this, 4).run();
        this.push = push;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(32, 32, 32, 32);
        TextView message = new TextView(activity);
        message.setText(push.getString("message"));
        layout.addView(message);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new PopupActionListener(this, null, 1));
        buttons.addView(close);
        Button open = new Button(activity);
        open.setText("Open");
        open.setOnClickListener(new PopupActionListener(this, push.getString("url"), 1));
        buttons.addView(open);
        layout.addView(buttons);
        PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // Once dismissed the push is done with, so the next foreground shows nothing.
        popup.setOnDismissListener(() -> {
            this.push = null;
            this.popup = null;
        });
        this.popup = popup;
        // Posted so the popup waits until the window is attached (foreground broadcast on start).
        View decor = activity.getWindow().getDecorView();
        decor.post(() -> popup.showAtLocation(decor, Gravity.TOP, 0, 0));
    }
}
