package app.core2;

/**
 * A server error text (pattern) and the alert title and message shown when a reply contains it.
 */
public final class KnownError {
    public final String pattern;
    public final String title;
    public final String message;

    public KnownError(String pattern, String title, String message) {
        this.pattern = pattern;
        this.title = title;
        this.message = message;
    }
}
