// Stand-in for the Pushwoosh SDK's com.pushwoosh.notification.NotificationServiceExtension.
package com.pushwoosh.notification;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

public class NotificationServiceExtension {
    private Context context;

    // Entry point of a delivered push; returns whether the extension handled it.
    public final boolean handleMessage(Context context, PushMessage message) {
        this.context = context.getApplicationContext();
        return onMessageReceived(message);
    }

    protected boolean onMessageReceived(PushMessage message) {
        return false;
    }

    protected boolean preHandleNotificationsWithUrl() {
        return true;
    }

    /**
     * This is empty here, so nothing opens; the SDK's version starts the app's activity for the
     * push.
     */
    protected void startActivityForPushMessage(PushMessage message) {
    }

    protected final boolean isAppOnForeground() {
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    protected final Context getApplicationContext() {
        return context;
    }
}
