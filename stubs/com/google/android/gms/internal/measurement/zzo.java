// Stand-in for the measurement SDK's config lookup interface zzo.
package com.google.android.gms.internal.measurement;

public interface zzo {
    String zza(String key);
}
