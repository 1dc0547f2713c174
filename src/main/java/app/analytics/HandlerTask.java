/*
 * Posts a single delayed runnable per instance on a main-looper handler that all instances share,
 * and records when the post was made. Rescheduling first cancels any earlier post, so at most one
 * is pending per instance.
 */
package app.analytics;

import android.os.Handler;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.zzcn;

public abstract class HandlerTask {
    public static volatile zzcn handler;
    /**
     * Wall-clock time of the latest post, reset to 0 when cancelled.
     */
    public volatile long scheduledTime;
    public final MeasurementContext context;
    public final tasks.CallbackTask postRunnable;

    public HandlerTask(MeasurementContext context) {
        Preconditions.checkNotNull(context);
        this.context = context;
        this.postRunnable = new tasks.CallbackTask(this, context, 17, false);
    }

    public abstract void runTask();

    public final void scheduleDelayed(long delay) {
        cancelPending();
        // A negative delay only cancels.
        if (delay >= 0) {
            ((time.WallClock) this.context.getClock()).getClass();
            this.scheduledTime = System.currentTimeMillis();
            if (!getHandler().postDelayed(this.postRunnable, delay)) {
                this.context.getLogger().warnings.logValue(delay, "Failed to schedule delayed post. time");
            }
        }
    }

    public final void cancelPending() {
        this.scheduledTime = 0;
        getHandler().removeCallbacks(this.postRunnable);
    }

    public final Handler getHandler() {
        zzcn mainHandler;
        // Double-checked lazy creation: the volatile static lets every instance see the handler
        // built by the first caller, and the lock ensures only one is created.
        if (HandlerTask.handler != null) {
            return HandlerTask.handler;
        }
        synchronized (HandlerTask.class) {
            if (HandlerTask.handler == null) {
                HandlerTask.handler = new zzcn(this.context.getContext().getMainLooper());
            }
            mainHandler = HandlerTask.handler;
        }
        return mainHandler;
    }
}
