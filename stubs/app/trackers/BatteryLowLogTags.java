// Stand-in for WorkManager's log tag of BatteryNotLowTracker.
package app.trackers;

public final class BatteryLowLogTags {
    public static final String TAG = "BatteryNotLowTracker";
}
