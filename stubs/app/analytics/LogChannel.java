// Stand-in for one level of the measurement SDK's log (zzgs-like).
package app.analytics;

import android.util.Log;

public class LogChannel {
    public void log(String message) {
        Log.v("FA", message);
    }

    public void logValue(long value, String message) {
        Log.v("FA", message + ": " + value);
    }
}
