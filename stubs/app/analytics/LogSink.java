// Stands in for the measurement SDK's internal log sink.
package app.analytics;

public class LogSink {
    public void log(String message) {
    }

    public void log(Object arg, String message) {
    }

    public void log(String message, Object arg1, Object arg2) {
    }

    public void log(String message, Object arg1, Object arg2, Object arg3) {
    }
}
