// Stands in for Crashlytics' internal version 3 settings JSON transform.
package app.analytics;

import org.json.JSONObject;

import common.CurrentTimeProvider;
import settings.Settings;
import settings.SettingsJsonTransform;

public class SettingsV3JsonTransform implements SettingsJsonTransform {
    public SettingsV3JsonTransform(int kind) {
    }

    @Override
    public Settings buildFromJson(CurrentTimeProvider timeProvider, JSONObject json) {
        return new Settings();
    }
}
