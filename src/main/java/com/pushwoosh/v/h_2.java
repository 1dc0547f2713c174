/*
 * A FilenameFilter whose mode picks the test: 0 uses c_2.c, any other value c_2.d.
 */
package com.pushwoosh.v;

import java.io.File;
import java.io.FilenameFilter;

public final class h_2 implements FilenameFilter {
    public final int a;

    public h_2(int mode) {
        this.a = mode;
    }

    @Override
    public final boolean accept(File file, String name) {
        switch (a) {
            case 0:
                return c_2.c(file, name);
            default:
                return c_2.d(file, name);
        }
    }
}
