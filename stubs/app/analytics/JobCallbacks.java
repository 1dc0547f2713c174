// Stand-in for AppMeasurementJobService's job callback.
package app.analytics;

import android.app.job.JobParameters;

public interface JobCallbacks {
    void finishJob(JobParameters params);
}
