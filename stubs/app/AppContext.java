// Stand-in for a datatransport-style context holder (not the app's app.core2.AppContext).
package app;

import android.content.Context;

public class AppContext {
    public Context context;
}
