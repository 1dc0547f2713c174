// Stand-in for the measurement SDK's logger with its per-level channels.
package app.analytics;

public class MeasurementLogger {
    public LogChannel warnings = new LogChannel();
    public LogChannel verbose = new LogChannel();
    public TraceLogger log = new TraceLogger();
}
