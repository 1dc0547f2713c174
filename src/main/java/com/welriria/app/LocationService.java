/*
 * Keeps GPS updates running as a started service. Each start command registers the shared
 * AppContext object as a GPS listener. While the app mode calls for it, the start command also
 * starts a poll timer and promotes the service to a foreground location service with a
 * notification. onCreate sets the thresholds before any start command uses them, and onDestroy
 * removes the listener and cancels the timer.
 */
package com.welriria.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

import app.core.TaskDispatcher;

import app.core2.LocationPollTask;
import app.core2.AppContext;

public class LocationService extends Service {
    public int minTime = 0;
    public int minDistance = 0;
    public Timer timer = null;
    public final Handler handler = new Handler( Looper.getMainLooper());


    @Override
    public final void onCreate() {
        // Thresholds passed to requestLocationUpdates: at most one fix per 500 ms, and only after
        // 20 metres of movement.
        minTime = 500;
        minDistance = 20;
    }

    @Override
    public final void onDestroy() {
        AppContext.getInstance().locationManager.removeUpdates(AppContext.getInstance());
        if( timer != null) timer.cancel();
    }

    @Override
    public final IBinder onBind(Intent intent) { return null;  }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        // Once the service runs in the foreground as a location service, later start commands
        // return without registering again or rebuilding the notification.
        if( getForegroundServiceType() == ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) return START_STICKY;
        AppContext.getInstance().locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, AppContext.getInstance());
        if ((AppContext.getInstance().mode & 0xc) != 0) {     // in region or tracking
            // The timer is created only once per service instance, so repeated start commands
            // never stack poll tasks; the first poll runs 10 s after creation and then every 10 s.
            if( timer == null) {
                timer = new Timer();
                AppContext.getInstance().timeScreenOn = System.currentTimeMillis();
                TimerTask pollTask = new LocationPollTask(this);
                timer.schedule(pollTask, 10000, 10000);
            }
            TaskDispatcher dispatcher = TaskDispatcher.getInstance();
            Notification note = dispatcher.buildTrackingNotification("", "The app is actively using your location", 1, "");
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }

        return START_STICKY;
    }

}
