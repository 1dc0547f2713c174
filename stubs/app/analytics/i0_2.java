// Stands in for the measurement SDK's internal logging component.
package app.analytics;

public class i0_2 extends MeasurementComponent {
}
