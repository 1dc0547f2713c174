// Stand-in for the measurement SDK's pause tracker.
package support;

public class PauseTracker {
    public Object manager;
    public Object pendingTask;
}
