// Stands in for the measurement SDK's internal persisted session state.
package app.analytics;

public class SessionPrefs {
    public Flag sessionStartPending;
    public Time lastActiveTime, sessionId;
    public Text ffr;

    public boolean isSessionExpired(long now) {
        return false;
    }

    // A stored boolean.
    public static class Flag {
        public boolean get() {
            return false;
        }

        public void set(boolean value) {
        }
    }

    // A stored time.
    public static class Time {
        public void set(long value) {
        }
    }

    // A stored string.
    public static class Text {
        public String get() {
            return null;
        }
    }
}
