// Stand-in for the library's async broadcast task run by AppBroadcastReceiver kind 0.
package app.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;

public final class PendingTask implements Runnable {
    public final BroadcastReceiver receiver;
    public final Context context;
    public final int kind;

    public PendingTask(BroadcastReceiver receiver, Context context, int kind) {
        this.receiver = receiver;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
