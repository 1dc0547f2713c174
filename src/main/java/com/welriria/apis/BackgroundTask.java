/*
 * Runs one of several small, unrelated jobs when run() is called, picked by the kind number fixed
 * at construction: an email-change notice, push tag sync, emoji loading, network and AR checks,
 * error toasts, and an idle check that suspends tracking. Each instance holds only its kind, so
 * one object can be posted and run more than once with the same effect. The shared INSTANCE runs
 * kind 3, and the constructor taking a Call and an IOException gives kind 8, which does nothing.
 * Any kind without its own case, such as 11 or a negative value, shows the no-internet toast.
 */
package com.welriria.apis;

import android.graphics.PointF;
import android.os.Trace;

import androidx.emoji2.text.EmojiCompat;

import com.google.android.gms.internal.measurement.zzkm;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;

import java.io.IOException;

import app.core2.AccountManager;
import app.core2.AppContext;
import app.core2.AppPrefs;
import app.core2.MainApplication;
import app.core2.PushCallback;
import app.core2.PushwooshManager;
import okhttp3.Call;
import plist.Dictionary;

public final class BackgroundTask implements Runnable {
    public static final BackgroundTask INSTANCE = new BackgroundTask(3);
    /**
     * Chooses the branch in run(); it is final, so an instance always does the same job.
     */
    public final int kind;

    public BackgroundTask(int i) {
        this.kind = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Clears the pending flag before the notice is shown.
                AccountManager.getInstance().emailVerifyPending = false;
                MainApplication.showWarning("Changed Email Address", "Your email address will be changed after you respond " + "to a confirmation email sent to your current address.\n\nYou must then sign out and sign in again with your new credentials.");
                return;
            case 1:
                PushwooshManager instance = PushwooshManager.getInstance();
                TagsBundle.Builder builder = new TagsBundle.Builder();
                // Every allowed tag is sent: on/off tags as 1 or 0, and the "basedistance" tag as
                // the current base distance rather than a flag.
                for (Object next : instance.allowedTags.items) {
                    Dictionary dictionary = (Dictionary) next;
                    String tagName = dictionary.getString("pw_notification_tag_name");
                    boolean enabled = dictionary.getBoolean("enabled");
                    if ("basedistance".equals(tagName)) {
                        // The base-distance tag's enabled switch is also kept locally as
                        // "localPushEnabled".
                        AppPrefs.putBoolean("localPushEnabled", enabled);
                        builder.putInt(tagName, PushwooshManager.getBaseDistance());
                    } else {
                        builder.putInt(tagName, enabled ? 1 : 0);
                    }
                }
                TagsBundle bundle = builder.build();
                Pushwoosh pushwoosh = instance.pushwoosh;
                // With no Pushwoosh client, nothing is sent and the stored tags stay as they were.
                if (pushwoosh != null) {
                    // The topics page reads its switches from the tags last sent.
                    instance.tags = bundle;
                    pushwoosh.setTags(bundle, new PushCallback(instance, 0));
                }
                return;
            case 2:
                int configured = 0;
                try {
                    // The finally block ends the trace section on every path, so begin and end
                    // stay paired even if load() throws.
                    Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
                    if (EmojiCompat.isConfigured()) {
                        configured = 1;
                    }
                    if (configured != 0) {
                        EmojiCompat.get().load();
                    }
                    return;
                } finally {
                    Trace.endSection();
                }
            case 3:
                zzkm.zzc();
                return;
            case 4:
                MainApplication.sendEvent(".networkOn");
                return;
            case 5:
                MainApplication.checkArCore();
                return;
            case 6:
                MainApplication.showToast(0, "Unable to update cams");
                return;
            case 7:
                MainApplication.showToast(0, "Unable to update contacts");
                return;
            case 8:
                // nothing to do
                return;
            case 9:
                AppContext appContext = AppContext.getInstance();
                long currentTimeMillis = System.currentTimeMillis();
                // The "pref_suspend" preference is an index into SUSPEND_STEPS; a step of 0 or
                // less turns the idle check off.
                int suspendSeconds = AppContext.SUSPEND_STEPS[AppPrefs.getStringInt("pref_suspend")];
                // Seconds are widened to long before the multiply so large steps cannot overflow;
                // with a 600 s step, tracking suspends once now is more than 600000 ms past
                // lastMoveTime.
                if (suspendSeconds > 0 && currentTimeMillis > (((long) suspendSeconds) * 1000) + appContext.lastMoveTime) {
                    PointF pointF = appContext.lastPoint;
                    // No usable last position (null, or x or y exactly 0) gets the resource
                    // message, whose text depends on whether downhill logging is on.
                    if (pointF == null || ((double) pointF.x) == 0.0d || ((double) pointF.y) == 0.0d) {
                        int messageId = MainApplication.storage.loggingDownhill ? R.string.not_moved_message_alt : R.string.not_moved_message;
                        appContext.suspendTracking(MainApplication.appResources.getString(messageId));
                        return;
                    }
                    // Whole minutes are used: a 600 s step reads "You had not moved in 10 min",
                    // and 90 s reads "1 min".
                    Object[] formatArgs = new Object[]{Integer.valueOf(suspendSeconds / 60)};
                    appContext.suspendTracking(String.format("You had not moved in %d min", formatArgs));
                }
                return;
            case 10:
                MainApplication.broadcastEvent(PushwooshManager.HISTORY_RECEIVED_ACTION, 1, null);
                return;
            default:
                MainApplication.showToast(0, "There Is No Internet Connection");
        }
    }

    public BackgroundTask(Call call, IOException exception) {
        // Both arguments are ignored; instances built this way run the empty kind 8.
        this.kind = 8;
    }
}
