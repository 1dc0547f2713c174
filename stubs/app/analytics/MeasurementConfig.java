// Stand-in for the measurement SDK's config and flag lookup.
package app.analytics;

public class MeasurementConfig {
    public boolean isEnabled(Object appId, MeasurementFlags flag) {
        return false;
    }

    public boolean isFlagEnabled(String appId, Flags flag) {
        return false;
    }

    public boolean isSessionTrackingEnabled() {
        return false;
    }
}
