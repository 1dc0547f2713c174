// Stands in for the measurement SDK's internal logger with its level sinks.
package app.analytics;

public class U_2 {
    public S f, g, h, i, j, k, l, m, n;
}
