// Stand-in for the measurement SDK's internal flag holder zzqp (zza() loads the trigger flags).
package com.google.android.gms.internal.measurement;

public final class zzqp {
    public static void zza() {
    }
}
