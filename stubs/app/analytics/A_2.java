// Stands in for Crashlytics' internal default settings JSON transform.
package app.analytics;

import org.json.JSONObject;

public class A_2 implements settings.SettingsJsonTransform {
    public A_2(int kind) {
    }

    @Override
    public settings.Settings buildFromJson(common.CurrentTimeProvider timeProvider, JSONObject json) {
        return new settings.Settings();
    }
}
