// Stands in for the measurement SDK's internal event logger.
package app.analytics;

import android.os.Bundle;

public class EventLogger {
    public Object core;

    public void logEvent(String origin, String name, Bundle params, boolean a, boolean b, long time) {
    }

    public void setUserProperty(long time, Object value, String origin, String name) {
    }

    public void logEvent(String origin, String name, Bundle params, long time) {
    }
}
