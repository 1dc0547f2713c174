// Stands in for Crashlytics' internal settings JSON transform.
package settings;

import org.json.JSONObject;

import common.CurrentTimeProvider;

public interface SettingsJsonTransform {
    Settings buildFromJson(CurrentTimeProvider timeProvider, JSONObject json);
}
