/*
 * Applies activity resume (type 0) and pause (any other type) events to a SessionManager on its
 * worker thread, using the timestamp captured when the event happened. A pause logs the time,
 * posts a PauseTask after 2000 ms and keeps it in the pause tracker. A resume removes that post,
 * clears the background flag and the pending reset, and may restart the session timer. It also
 * retries trigger URIs and refreshes session state. Both branches change the same timer, tracker
 * and storage, so they rely on running in order on that thread.
 */
package app.analytics;

import java.util.Objects;

import session.SessionTimer;

public final class LifecycleTask implements Runnable {
    public final int type;
    public final long timestamp;
    public final SessionManager owner;

    /**
     * Both branches store the same fields, and owner must be non-null.
     */
    public LifecycleTask(SessionManager owner, long timestamp, int type) {
        this.type = type;
        switch (type) {
            case 1:
                this.timestamp = timestamp;
                Objects.requireNonNull(owner);
                this.owner = owner;
                return;
            default:
                this.timestamp = timestamp;
                Objects.requireNonNull(owner);
                this.owner = owner;
                return;
        }
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                SessionManager manager = this.owner;
                SessionTimer timer = manager.timer;
                manager.checkOnWorkerThread();
                manager.checkInitialized();
                MeasurementService runtime = (MeasurementService) manager.runtime;
                MeasurementLogger logger = runtime.logger;
                MeasurementService.prepareLogger(logger);
                LogChannel verbose = logger.verbose;
                long time = this.timestamp;
                verbose.logValue(time, "Activity resumed, time");
                MeasurementConfig config = runtime.config;
                // The condition that restarts the timer depends on the RESUME_SESSION flag: with
                // the flag, it is session tracking or a pending reset; without it, session
                // tracking or the stored background flag.
                boolean resumeFlag = config.isFlagEnabled((String) null, Flags.RESUME_SESSION);
                if (resumeFlag) {
                    if (config.isSessionTrackingEnabled() || manager.resetPending) {
                        ((SessionManager) timer.owner).checkOnWorkerThread();
                        ((SessionTimeoutTask) timer.timeoutTask).cancelPending();
                        // Restarting cancels the pending timeout and sets both start and last
                        // update time to the resume time, so elapsed session time counts from the
                        // resume.
                        timer.startTime = time;
                        timer.lastUpdateTime = time;
                    }
                } else {
                    boolean shouldReset = config.isSessionTrackingEnabled();
                    if (!shouldReset) {
                        MeasurementStorage storage = runtime.storage;
                        MeasurementService.checkInitialized(storage);
                        // The background flag is read here before it is cleared further down, so
                        // that order decides whether the timer is reset.
                        shouldReset = storage.backgroundFlag.get();
                    }
                    if (shouldReset) {
                        ((SessionManager) timer.owner).checkOnWorkerThread();
                        ((SessionTimeoutTask) timer.timeoutTask).cancelPending();
                        timer.startTime = time;
                        timer.lastUpdateTime = time;
                    }
                }
                support.PauseTracker pauseTracker = manager.pauseTracker;
                SessionManager trackerOwner = (SessionManager) pauseTracker.manager;
                trackerOwner.checkOnWorkerThread();
                MeasurementService trackerRuntime = (MeasurementService) trackerOwner.runtime;
                PauseTask pendingPause = (PauseTask) pauseTracker.pendingTask;
                // A resume within 2000 ms of a pause removes the queued PauseTask before it runs.
                if (pendingPause != null) {
                    trackerOwner.handler.removeCallbacks(pendingPause);
                }
                MeasurementStorage trackerStorage = trackerRuntime.storage;
                TriggerUriManager triggerUris = trackerRuntime.triggerUris;
                MeasurementService.checkInitialized(trackerStorage);
                trackerStorage.backgroundFlag.set(false);
                trackerOwner.checkOnWorkerThread();
                trackerOwner.resetPending = false;
                if (trackerRuntime.config.isFlagEnabled((String) null, Flags.RETRY_TRIGGER_URIS)) {
                    MeasurementService.checkInitialized(triggerUris);
                    // Trigger URIs are registered again only when the retry flag is on and an
                    // earlier attempt left retryPending set.
                    if (triggerUris.retryPending) {
                        MeasurementLogger trackerLogger = trackerRuntime.logger;
                        MeasurementService.prepareLogger(trackerLogger);
                        trackerLogger.verbose.log("Retrying trigger URI registration in foreground");
                        MeasurementService.checkInitialized(triggerUris);
                        triggerUris.registerTriggerUris();
                    }
                }
                app.core.TaskDispatcher dispatcher = manager.dispatcher;
                SessionManager dispatcherOwner = (SessionManager) dispatcher.data;
                dispatcherOwner.checkOnWorkerThread();
                MeasurementService dispatcherRuntime = (MeasurementService) dispatcherOwner.runtime;
                // Session state is refreshed with the current wall time, not the event timestamp,
                // and only while measurement is enabled.
                if (dispatcherRuntime.isEnabled()) {
                    dispatcherRuntime.clock.getClass();
                    dispatcher.updateSessionState(System.currentTimeMillis());
                    return;
                }
                return;
            default:
                SessionManager pausedManager = this.owner;
                pausedManager.checkOnWorkerThread();
                pausedManager.checkInitialized();
                MeasurementService pausedRuntime = (MeasurementService) pausedManager.runtime;
                MeasurementLogger pausedLogger = pausedRuntime.logger;
                MeasurementService.prepareLogger(pausedLogger);
                LogChannel pausedVerbose = pausedLogger.verbose;
                long pauseTime = this.timestamp;
                pausedVerbose.logValue(pauseTime, "Activity paused, time");
                support.PauseTracker tracker = pausedManager.pauseTracker;
                SessionManager tracked = (SessionManager) tracker.manager;
                ((MeasurementService) tracked.runtime).clock.getClass();
                long currentTimeMillis = System.currentTimeMillis();
                // The PauseTask receives both the current wall time and the time of the pause
                // event.
                PauseTask pauseTask = new PauseTask(tracker, currentTimeMillis, pauseTime);
                // Kept in the tracker so a later resume can remove this post before it runs.
                tracker.pendingTask = pauseTask;
                (tracked.handler).postDelayed(pauseTask, 2000);
                // With session tracking on, a pause also cancels the session timeout task.
                if (pausedRuntime.config.isSessionTrackingEnabled()) {
                    ((SessionTimeoutTask) pausedManager.timer.timeoutTask).cancelPending();
                    return;
                }
                return;
        }
    }
}
