// Stands in for the measurement SDK's internal consent type enum.
package u3;

public enum z0_2 {
    AD_STORAGE, ANALYTICS_STORAGE
}
