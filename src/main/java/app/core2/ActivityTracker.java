package app.core2;

/**
 * Resumed-activity bookkeeping held by MainApplication; nothing reads it yet.
 */
public final class ActivityTracker {
}
