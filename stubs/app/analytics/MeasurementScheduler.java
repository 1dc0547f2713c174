// Stand-in for the measurement SDK's worker-thread scheduler.
package app.analytics;

public class MeasurementScheduler {
    public void post(Runnable task) {
        task.run();
    }

    public void checkOnWorkerThread() {
    }
}
