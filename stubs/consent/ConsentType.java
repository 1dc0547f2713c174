// Stands in for the measurement SDK's internal consent type enum.
package consent;

public enum ConsentType {
    AD_STORAGE, ANALYTICS_STORAGE
}
