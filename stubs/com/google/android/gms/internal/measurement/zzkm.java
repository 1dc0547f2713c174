// Stand-in for the measurement SDK's internal zzkm (zzc() is run by BackgroundTask kind 3, the merged SDK runnable).
package com.google.android.gms.internal.measurement;

public final class zzkm {
    public static void zzc() {
    }
}
