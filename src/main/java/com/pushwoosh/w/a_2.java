/*
 * A NetworkException that carries two ints next to its message.
 */
package com.pushwoosh.w;

import com.pushwoosh.internal.network.NetworkException;

public final class a_2 extends NetworkException {
    private final int b;
    private final int a;

    public a_2(int a, int b, String s) {
        super(s);
        this.a = a;
        this.b = b;
    }

    /**
     * The accessors are crossed: a() returns the second constructor argument and b() the first.
     */
    public final int a() {
        return this.b;
    }

    public final int b() {
        return this.a;
    }
}
