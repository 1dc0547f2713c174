// Stand-in for a WorkManager tracker that AppBroadcastReceiver kind 3 triggers.
package app.workers;

public interface Worker {
    void onTrigger();
}
