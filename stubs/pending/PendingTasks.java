// Stand-in for a Play services holder of pending TaskCompletionSources.
package pending;

import java.util.ArrayList;
import java.util.Collection;

public class PendingTasks {
    public final Object lock = new Object();
    public final Collection sources = new ArrayList();
}
