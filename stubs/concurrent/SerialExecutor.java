// Stand-in for WorkManager's SerialExecutorImpl.
package concurrent;

public class SerialExecutor {
    public final Object lock = new Object();

    public void scheduleNext() {
    }
}
