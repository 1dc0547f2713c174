// Stands in for the measurement SDK's internal log sink.
package app.analytics;

public class S {
    public void a(String message) {
    }

    public void b(Object arg, String message) {
    }

    public void c(String message, Object arg1, Object arg2) {
    }

    public void d(String message, Object arg1, Object arg2, Object arg3) {
    }
}
