// Stands in for Crashlytics' internal settings object.
package settings;

public class Settings {
}
