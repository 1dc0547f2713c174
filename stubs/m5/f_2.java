// Stands in for Crashlytics' internal CommonUtils stream helpers.
package m5;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class f_2 {
    public static String i(InputStream in) throws IOException {
        return new String(in.readAllBytes());
    }

    public static void b(Closeable c, String message) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
