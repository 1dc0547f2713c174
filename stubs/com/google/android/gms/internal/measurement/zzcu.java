// Stand-in for the measurement SDK's bundle receiver (zzcu).
package com.google.android.gms.internal.measurement;

public class zzcu {
}
