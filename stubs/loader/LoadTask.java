// Stand-in for androidx.loader's AsyncTaskLoader.LoadTask.
package loader;

import java.util.concurrent.atomic.AtomicBoolean;

import support.TaskLoader;

public class LoadTask {
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public TaskLoader owner;
    public int status;
}
