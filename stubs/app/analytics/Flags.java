// Stand-in for the measurement SDK's session flags.
package app.analytics;

public final class Flags {
    public static final Flags RESUME_SESSION = new Flags();
    public static final Flags RETRY_TRIGGER_URIS = new Flags();
}
