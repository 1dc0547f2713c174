// Stand-in for WorkManager's broadcast constraint trackers (charging, battery not low, storage not low).
package app.trackers;

public class BatteryStateListener {
    // 0 charging, 1 battery not low, other storage not low
    public int trackerType;
    public Boolean state;

    public void setState(Boolean state) {
        this.state = state;
    }
}
