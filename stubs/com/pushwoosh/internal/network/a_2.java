// Stand-in for the Pushwoosh SDK's internal network request base class (com.pushwoosh.internal.network.a_2).
package com.pushwoosh.internal.network;

import android.content.Context;

import com.pushwoosh.f0.j;

public class a_2 {
    public a_2(Context context, j j) {
    }
}
