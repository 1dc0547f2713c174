// Stand-in for Play services' GoogleApiAvailabilityLight.
package availability;

public final class AvailabilityChecker {
    public static final AvailabilityChecker INSTANCE = new AvailabilityChecker();
}
