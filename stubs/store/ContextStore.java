// Stand-in for a datatransport-style store built from a context and a backend.
package store;

import android.content.Context;

public class ContextStore {
    public final Context context;
    public final StoreBackend backend;

    public ContextStore(Context context, StoreBackend backend) {
        this.context = context;
        this.backend = backend;
    }
}
