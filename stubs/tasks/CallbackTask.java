// Stand-in for the measurement SDK's runnable that runs a HandlerTask (merged class, kind 17).
package tasks;

import app.analytics.HandlerTask;
import app.analytics.MeasurementContext;

public final class CallbackTask implements Runnable {
    public final HandlerTask task;
    public final MeasurementContext context;
    public final int kind;

    public CallbackTask(HandlerTask task, MeasurementContext context, int kind, boolean flag) {
        this.task = task;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        task.runTask();
    }
}
