// Stand-in for the Pushwoosh SDK's internal log-file helper (com.pushwoosh.v.c_2), used by its file filter h_2.
package com.pushwoosh.v;

import java.io.File;

public final class c_2 {
    public static boolean c(File dir, String name) {
        return false;
    }

    public static boolean d(File dir, String name) {
        return false;
    }
}
