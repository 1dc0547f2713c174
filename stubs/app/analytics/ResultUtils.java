// Stand-in for the measurement SDK's result sender.
package app.analytics;

import com.google.android.gms.internal.measurement.zzcu;

public class ResultUtils {
    public void sendBoolean(zzcu receiver, boolean value) {
    }
}
