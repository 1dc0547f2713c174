// Stand-in for the measurement SDK's component context (zzja-like).
package app.analytics;

import android.content.Context;

import time.WallClock;

public interface MeasurementContext {
    WallClock getClock();

    MeasurementLogger getLogger();

    Context getContext();
}
