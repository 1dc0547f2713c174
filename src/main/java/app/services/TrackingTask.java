package app.services;

import app.core2.AppContext;

/**
 * Kind 3 runs once the fine-location permission is granted: location updates are requested
 * again for the bits that are already on.
 */
public final class TrackingTask implements Runnable {
    public final AppContext tracking;
    public final int kind;

    public TrackingTask(AppContext tracking, int kind) {
        this.tracking = tracking;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) tracking.restartUpdates();
    }
}
