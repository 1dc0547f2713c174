// Stand-in for the measurement SDK's info-level log.
package app.analytics;

import android.util.Log;

public class TraceLogger {
    public void info(String message) {
        Log.i("FA", message);
    }
}
