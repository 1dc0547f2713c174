// Stands in for the measurement SDK's internal persisted session state.
package app.analytics;

public class c0_2 {
    public Flag l;
    public Time p, q;
    public Text v;

    public boolean E(long now) {
        return false;
    }

    // A stored boolean.
    public static class Flag {
        public boolean a() {
            return false;
        }

        public void b(boolean value) {
        }
    }

    // A stored time.
    public static class Time {
        public void h(long value) {
        }
    }

    // A stored string.
    public static class Text {
        public String g() {
            return null;
        }
    }
}
