// Stands in for the measurement SDK's internal session tracker component.
package app.analytics;

public class SessionTracker {
    public Object core;

    public void checkOnWorkerThread() {
    }

    public void checkInitialized() {
    }

    public void onSessionExpired() {
    }
}
