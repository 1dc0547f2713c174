// Stand-in for the measurement SDK's AppMeasurementDynamiteService (field a = the runtime).
package com.google.android.gms.measurement.internal;

import app.analytics.MeasurementService;

public class AppMeasurementDynamiteService {
    public MeasurementService a;
}
