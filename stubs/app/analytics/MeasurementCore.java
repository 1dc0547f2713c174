// Stands in for the measurement SDK's internal service core.
package app.analytics;

import time.WallClock;

public class MeasurementCore {
    public SessionPrefs prefs;
    public MeasurementLog logger;
    public WallClock clock;
    public EventLogger eventLogger;

    public boolean isEnabled() {
        return false;
    }

    public SessionTracker sessionTracker() {
        return null;
    }

    public static void checkInitialized(Object component) {
    }
}
