// Stand-in for WorkManager's log tag of StorageNotLowTracker.
package app.trackers;

public final class StorageLogTags {
    public static final String TAG = "StorageNotLowTracker";
}
