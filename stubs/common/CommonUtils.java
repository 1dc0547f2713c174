// Stands in for Crashlytics' internal CommonUtils stream helpers.
package common;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtils {
    public static String streamToString(InputStream in) throws IOException {
        return new String(in.readAllBytes());
    }

    public static void closeOrLog(Closeable c, String message) {
        if (c != null) {
            try {
                // Swallows close failures silently; Crashlytics' closeOrLog logs the message with
                // the exception.
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
