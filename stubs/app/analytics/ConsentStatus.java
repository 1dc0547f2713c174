// Stands in for the measurement SDK's internal consent status enum.
package app.analytics;

public enum ConsentStatus {
    UNINITIALIZED
}
