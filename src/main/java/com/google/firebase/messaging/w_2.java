package com.google.firebase.messaging;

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
 * Link-push holder: j() keeps the last silent link push, a() shows it in a popup while the app is
 * in front ("Open" shows its url, "Close" dismisses).
 */
public final class w_2 {
    public static w_2 f;

    public final int kind;
    // push data Dictionary, "url" = link
    public Object a;
    // the PopupWindow on screen
    public Object c;

    public w_2(int kind) {
        this.kind = kind;
        AppBroadcastReceiver receiver = new AppBroadcastReceiver(this, 7);
        MainApplication.localBroadcaster.registerReceiver(receiver, new IntentFilter(".appToForeground"));
    }

    public void j(Dictionary push) {
        a = push;
        if (MainApplication.isAppForeground) a();
    }

    public void a() {
        MainActivity activity = MainApplication.currentActivity;
        if (a == null || activity == null) return;
        Dictionary push = (Dictionary) a;
        // A popup still on screen is replaced; its dismissal clears a, so the push is kept again.
        if (c != null) new SwitchTask(this, 4).run();
        a = push;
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
            a = null;
            c = null;
        });
        c = popup;
        // Posted so the popup waits until the window is attached (foreground broadcast on start).
        View decor = activity.getWindow().getDecorView();
        decor.post(() -> popup.showAtLocation(decor, Gravity.TOP, 0, 0));
    }
}
