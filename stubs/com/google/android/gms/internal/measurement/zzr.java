// Stands in for the measurement SDK's internal log bridge interface that the merged TaskDispatcher implements.
package com.google.android.gms.internal.measurement;

import java.util.List;

public interface zzr {
    void zza(int level, String message, List args, boolean isService, boolean isRemote);
}
