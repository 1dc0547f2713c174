package app.core2;

import state.AppState;

// The local log store (pref_useCloud 0); the Drive store, CloudSync.driveStore, is a subclass.
public class CloudState extends AppState {
    public static CloudState instance;

    // true while a Drive sync runs for this store
    public boolean active;

    @Override
    public void stop() {
        active = false;
    }
}
