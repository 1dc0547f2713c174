// Stands in for Crashlytics' internal default settings JSON transform.
package app.analytics;

import org.json.JSONObject;

import common.CurrentTimeProvider;
import settings.Settings;
import settings.SettingsJsonTransform;

public class DefaultSettingsJsonTransform implements SettingsJsonTransform {
    public DefaultSettingsJsonTransform(int kind) {
    }

    @Override
    public Settings buildFromJson(CurrentTimeProvider timeProvider, JSONObject json) {
        // Ignores the JSON, unlike Crashlytics, which parses it.
        return new Settings();
    }
}
