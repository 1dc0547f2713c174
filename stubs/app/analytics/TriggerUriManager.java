// Stand-in for the measurement SDK's trigger URI registration.
package app.analytics;

public class TriggerUriManager {
    public boolean retryPending;

    public void registerTriggerUris() {
    }
}
