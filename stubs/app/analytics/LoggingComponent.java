// Stands in for the measurement SDK's internal logging component.
package app.analytics;

public class LoggingComponent extends MeasurementComponent {
}
