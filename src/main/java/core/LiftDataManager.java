package core;

import app.core2.DeviceConfig;

/** Names the lift data for "… Details" headers: "Lift & Run" once the trails feed is loaded, else "Lift". */
public final class LiftDataManager {

    public static String getTitle() {
        DeviceConfig trails = DeviceConfig.instance;
        return trails != null && trails.trailRuns != null ? "Lift & Run" : "Lift";
    }
}
