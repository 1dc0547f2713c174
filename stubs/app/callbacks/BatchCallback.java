// Stand-in for the measurement SDK's "batches available" runnable (AppBroadcastReceiver kind 5).
package app.callbacks;

public final class BatchCallback implements Runnable {
    public final Object owner;
    public final int kind;

    public BatchCallback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
