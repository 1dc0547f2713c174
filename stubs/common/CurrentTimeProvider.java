// Stands in for Crashlytics' internal current-time provider.
package common;

public class CurrentTimeProvider {
}
