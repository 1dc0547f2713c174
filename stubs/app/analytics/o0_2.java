// Stands in for the measurement SDK's internal service core.
package app.analytics;

public class o0_2 {
    public c0_2 e;
    public U_2 f;
    public time.WallClock k;
    public P0_2 m;

    public boolean d() {
        return false;
    }

    public q1_2 q() {
        return null;
    }

    public static void j(Object component) {
    }

    public static void k(Object component) {
    }

    public static void l(Object component) {
    }
}
