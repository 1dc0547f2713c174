// Stands in for Crashlytics' internal version 3 settings JSON transform.
package app.analytics;

import org.json.JSONObject;

public class y_2 implements settings.SettingsJsonTransform {
    public y_2(int kind) {
    }

    @Override
    public settings.Settings buildFromJson(common.CurrentTimeProvider timeProvider, JSONObject json) {
        return new settings.Settings();
    }
}
