/*
 * A network subclass that only passes the context and j to its superclass constructor.
 */
package com.pushwoosh.w;

import android.content.Context;

import com.pushwoosh.f0.j;

public final class c_2 extends com.pushwoosh.internal.network.a_2 {
    public c_2(Context context, j j) {
        super(context, j);
    }

}
