// Stands in for the measurement SDK's internal component base holding its service core.
package app.analytics;

public class MeasurementComponent {
    public Object core;
}
