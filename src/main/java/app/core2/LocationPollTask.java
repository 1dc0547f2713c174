package app.core2;

import com.welriria.apis.BackgroundTask;
import com.welriria.app.LocationService;

import java.util.TimerTask;

/**
 * Runs every 10 s on the LocationService timer while tracking or sharing: the inactivity check
 * and the stop-logs time check run on the main thread.
 */
public final class LocationPollTask extends TimerTask {
    public final LocationService service;

    public LocationPollTask(LocationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Kind 9 compares the last move with the pref_suspend step and suspends tracking.
        service.handler.post(new BackgroundTask(9));
        service.handler.post(() -> AppContext.getInstance().apply());
    }
}
