// Stand-in for WorkManager's log tag of BatteryChrgTracker.
package app.trackers;

public final class BatteryLogTags {
    public static final String TAG = "BatteryChrgTracker";
}
