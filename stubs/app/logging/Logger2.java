// Stand-in for WorkManager's Logger (Logger.get().debug(tag, message)).
package app.logging;

import android.util.Log;

public class Logger2 {
    private static final Logger2 instance = new Logger2();

    public static Logger2 get() {
        return instance;
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
