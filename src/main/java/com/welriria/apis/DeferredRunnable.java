/*
 * A Runnable that runs a deferred map action on a target chosen by kind. Kind 0 casts the target
 * to MapScrollViewController and calls updatePath. Every other kind, including 1, casts it to
 * MapTouchHandler and passes that handler's map to MapController.applyViewTransform. The target's
 * class must match the kind, or run throws ClassCastException.
 */
package com.welriria.apis;

public final class DeferredRunnable implements Runnable
{
    public final Object target;
    public final int kind;

    public DeferredRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MapScrollViewController owner = (MapScrollViewController)this.target;
                owner.updatePath();
                break;
            }
            case 1: {
                MapTouchHandler handler = (MapTouchHandler)this.target;
                MapController map = handler.map;
                MapController.applyViewTransform(map);
                break;
            }
            default: {
                MapTouchHandler handler = (MapTouchHandler)this.target;
                MapController map = handler.map;
                MapController.applyViewTransform(map);
            }
        }
    }
}
