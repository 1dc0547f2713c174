package app.core2;

import android.content.IntentFilter;

import com.google.android.gms.tasks.Task;

import java.util.Date;

import app.core.TaskDispatcher;
import app.receiver.AppBroadcastReceiver;

// Starts the Google Drive log storage: a silent Google sign-in whose account CloudSync takes. When the
// check ends the local store is set (CloudSync makes Drive current once it is listed). Without a
// network the start waits for .networkOn.
public final class RetryScheduler {
    public static RetryScheduler instance;

    public Task pendingTask;
    public boolean running;
    // a start queued while offline
    public Object pendingRequest;
    public boolean isSending;
    public Date lastAttempt = new Date(0);

    public RetryScheduler() {
        MainApplication.localBroadcaster.registerReceiver(new AppBroadcastReceiver(this, 11), new IntentFilter(".networkOn"));
    }

    public static RetryScheduler getInstance() {
        if (instance == null)
            instance = new RetryScheduler();
        return instance;
    }

    public void schedule() {
        if (running)
            return;
        lastAttempt = new Date();
        CloudSync cloud = CloudSync.getInstance();
        if (!MainApplication.isNetworkAvailable()) {
            pendingRequest = cloud;
            return;
        }
        pendingRequest = null;
        running = true;
        isSending = true;
        // the first-run check is made once
        AppPrefs.putBoolean("cloudFirstRun", true);
        // Drive chosen in settings: without a usable account the sign-in screen is shown
        boolean chosen = AppPrefs.getStringInt("pref_useCloud") == 1;
        pendingTask = cloud.signInClient.silentSignIn();
        pendingTask.addOnSuccessListener(new CloudSyncListener(cloud, 4));
        pendingTask.addOnFailureListener(e -> {
            if (chosen)
                cloud.connect();
        });
        pendingTask.addOnCompleteListener(task -> isSending = false);
        pendingTask.addOnCompleteListener(new TaskDispatcher(this, 13));
    }

    // Network back: Drive is listed again to sync the logs.
    public void retry() {
        lastAttempt = new Date();
        if (CloudSync.ready)
            CloudSync.getInstance().refresh();
    }

    // Network back: the start queued while offline is made now.
    public void resend() {
        pendingRequest = null;
        schedule();
    }
}
