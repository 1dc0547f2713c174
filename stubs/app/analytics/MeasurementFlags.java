// Stand-in for the measurement SDK's trigger flag.
package app.analytics;

public final class MeasurementFlags {
    public static final MeasurementFlags TRIGGERS = new MeasurementFlags();
}
