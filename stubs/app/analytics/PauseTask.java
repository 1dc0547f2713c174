// Stand-in for the measurement SDK's delayed activity-pause task.
package app.analytics;

import support.PauseTracker;

public final class PauseTask implements Runnable {
    public final PauseTracker tracker;
    public final long wallTime;
    public final long pauseTime;

    public PauseTask(PauseTracker tracker, long wallTime, long pauseTime) {
        this.tracker = tracker;
        this.wallTime = wallTime;
        this.pauseTime = pauseTime;
    }

    /**
     * Does nothing, unlike the SDK's pause task.
     */
    @Override
    public void run() {
    }
}
