// Stand-in for a datatransport-style context holder.
package store;

import android.content.Context;

public class ContextHolder {
    public Context context;
}
