/*
 * Tracks connectivity in the shared MainApplication.hasNetwork flag and, when the network comes
 * back, posts a BackgroundTask on the current activity's UI thread.
 */
package app.core2;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;

import com.welriria.apis.BackgroundTask;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {

    @Override
    public final void onAvailable(Network network) {
        // The task runs only on a change from no network to network, not on every onAvailable,
        // because the flag is set after this check.
        if (!MainApplication.hasNetwork) {
            Activity activity = MainApplication.currentActivity;
            if (activity != null) {
                // Network callbacks do not come on the main thread, so the work is posted to the
                // UI thread; with no activity it is skipped.
                activity.runOnUiThread(new BackgroundTask(4));
            }
        }
        MainApplication.hasNetwork = true;
    }

    @Override
    public final void onLost(Network network) {
        MainApplication.hasNetwork = false;
    }
}
