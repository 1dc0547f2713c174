// Stand-in for the Play services stats WakeLock whose timeout release SwitchTask kind 1 holds.
package app.wakelock;

public class WakeLockHolder {
    public final Object lock = new Object();
    public String tag;
    public int state;

    public boolean isHeld() {
        return false;
    }

    public void release() {
    }

    public void notifyWaiters() {
    }
}
