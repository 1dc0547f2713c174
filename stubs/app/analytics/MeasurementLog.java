// Stands in for the measurement SDK's internal logger with its level sinks.
package app.analytics;

public class MeasurementLog {
    public LogSink f, g, h, i, j, k, l, m, n;
}
