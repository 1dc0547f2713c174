// Stand-in for the measurement SDK's activity session manager (zzlw-like).
package app.analytics;

import android.os.Handler;

import app.core.TaskDispatcher;
import session.SessionTimer;
import support.PauseTracker;

public class SessionManager {
    public SessionTimer timer;
    public MeasurementService runtime;
    public PauseTracker pauseTracker;
    public TaskDispatcher dispatcher;
    public Handler handler;
    public boolean resetPending;

    /**
     * No thread check here, unlike the SDK's.
     */
    public void checkOnWorkerThread() {
    }

    public void checkInitialized() {
    }
}
