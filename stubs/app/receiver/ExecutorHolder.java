// Stand-in for the library object (WorkManager/Play services) whose executor runs AppBroadcastReceiver kind 0.
package app.receiver;

import java.util.concurrent.Executor;

public class ExecutorHolder {
    public Executor executor;
}
