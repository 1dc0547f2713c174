// Stand-in for Crashlytics' context holder read by DevelopmentPlatformProvider.
package app.support;

public class ContextSource {
    public Object context;
}
