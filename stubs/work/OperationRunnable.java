// Stand-in for WorkManager's internal launchOperation runnable, named by AccountTaskListener's merged role.
package work;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OperationRunnable implements Runnable {
    private final Function0 block;
    private final CallbackToFutureAdapter.Completer completer;

    /**
     * Ignores tracer, label and state; WorkManager posts success or failure to state.
     */
    public OperationRunnable(Tracer tracer, String label, Function0 block, MutableLiveData state,
                             CallbackToFutureAdapter.Completer completer, int kind) {
        this.block = block;
        this.completer = completer;
    }

    @Override
    public void run() {
        try {
            block.invoke();
            completer.set(Unit.INSTANCE);
        } catch (Throwable t) {
            completer.setException(t);
        }
    }
}
