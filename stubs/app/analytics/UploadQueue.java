// Stand-in for the measurement SDK's service connection queue.
package app.analytics;

import java.util.ArrayList;

public class UploadQueue {
    public ArrayList pendingTasks;
    public MeasurementScheduler scheduler = new MeasurementScheduler();

    public void checkReady() {
    }

    public MeasurementScheduler getScheduler() {
        return scheduler;
    }

    public void processPendingTasks() {
    }
}
