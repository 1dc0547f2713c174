package tasks;

import com.welriria.apis.TrailViewController;

import plist.Dictionary;

/** A step posted to run later on the main thread; kind 9 opens a trail once the search view has collapsed. */
public final class DelayedTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final int kind;

    public DelayedTask(Object target, Object payload, int kind, boolean payloadLast) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 9) {
            ((TrailViewController) target).pushMap((Dictionary) payload);
        }
    }
}
