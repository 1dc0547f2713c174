package state;

import app.core2.DeviceRegistry;

// Where the tracking logs are kept (MainApplication.currentState): the local store or Google Drive.
public abstract class AppState {

    // Leaves this store before another one becomes current.
    public abstract void stop();

    // The log store changed: the logs are read again and the screens told.
    public static void notifyChanged() {
        DeviceRegistry.getInstance().reload();
    }
}
