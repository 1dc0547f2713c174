// Stand-in for the Firebase measurement runtime core (zzic-like): AppBroadcastReceiver kind 5, SwitchTask 0, LifecycleTask, ServiceTask.
package app.analytics;

import time.WallClock;

public class MeasurementService {
    public MeasurementLogger logger;
    public MeasurementScheduler scheduler;
    public MeasurementConfig config;
    public MeasurementStorage storage;
    public TriggerUriManager triggerUris;
    public WallClock clock;
    public TriggerState trigger;
    public Campaign campaign;
    public ResultUtils utils;
    public Boolean measurementEnabled;
    public ServiceClient serviceClient;

    /**
     * Fixed at false here, whereas the SDK's runtime reports its real measurement state.
     */
    public boolean isEnabled() {
        return false;
    }

    public ServiceClient getServiceClient() {
        return serviceClient;
    }

    public static void checkInitialized(Object component) {
    }

    public static void prepareTrigger(Object trigger) {
    }

    public static void prepareCampaign(Object campaign) {
    }

    public static void prepareLogger(Object logger) {
    }
}
