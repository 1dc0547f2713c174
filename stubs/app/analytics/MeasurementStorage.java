// Stand-in for the measurement SDK's persisted state (zzha-like).
package app.analytics;

import java.util.concurrent.atomic.AtomicBoolean;

public class MeasurementStorage {
    public final AtomicBoolean backgroundFlag = new AtomicBoolean();
}
