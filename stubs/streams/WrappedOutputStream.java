// Stand-in for google-http-client's stream wrapper around the request body.
package streams;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public class WrappedOutputStream extends FilterOutputStream {
    public WrappedOutputStream(OutputStream out) {
        super(out);
    }
}
