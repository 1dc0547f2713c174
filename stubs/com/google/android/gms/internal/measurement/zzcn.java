// Stand-in for the measurement SDK's main-looper Handler (zzcn).
package com.google.android.gms.internal.measurement;

import android.os.Handler;
import android.os.Looper;

public class zzcn extends Handler {
    public zzcn(Looper looper) {
        super(looper);
    }
}
