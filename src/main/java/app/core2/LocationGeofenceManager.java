/*
 * Watches the device's position relative to the configured latitude and longitude. The single
 * instance from getInstance builds its geofencing request at construction. Its regions are
 * reported to RegionManager$RegionReceiver through one PendingIntent. addGeofences registers that
 * request when background location is granted; otherwise it falls back to requestLocationUpdates,
 * which feeds RegionLocationCallback instead. geofenceActive and locationRequest keep each path
 * from registering twice. checkRunTracking, gated by the static runTrackState, prompts or notifies
 * about run tracking at most once per day.
 */
package app.core2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.welriria.app.RegionManager$RegionReceiver;
import com.welriria.core.RTLocationWorker;

import app.core.TaskDispatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Watches a region of radius localPushRadius around the configured coordinates, plus a 200 m
 * base region where the app has a Tracks page. Without background-location permission it falls
 * back to periodic location updates.
 */
public final class LocationGeofenceManager {
   /**
    * Both start at -1; checkRunTracking acts only when runTrackState is 1.
    */
   public static int runTrackState = -1;
   public static int regionState = -1;
   public final RegionLocationCallback locationCallback;
   /**
    * Static, so it is shared across instances. addGeofences sets it as soon as registration is
    * requested, without waiting for the listeners.
    */
   public static boolean geofenceActive;
   public final PendingIntent geofencePendingIntent;
   public final FusedLocationProviderClient locationClient;
   public final GeofencingClient geofencingClient;
   public final GeofencingRequest geofencingRequest;
   /**
    * Stays null until requestLocationUpdates builds it, and once set it blocks a second request.
    */
   public LocationRequest locationRequest;
   /**
    * Field initializers run before the constructor body, so this radius is ready when the local
    * region is built.
    */
   public final float localRadius = MainApplication.storage.settings.getFloat("localPushRadius");
   public static LocationGeofenceManager sharedInstance;

   public LocationGeofenceManager() {
      this.locationCallback = new RegionLocationCallback(this);
      // Both coordinates are stored as strings; a missing or malformed value makes parseDouble
      // throw, and construction fails.
      double longitude = Double.parseDouble(MainApplication.storage.settings.getString("longitude"));
      double latitude = Double.parseDouble(MainApplication.storage.settings.getString("latitude"));
      Context context = MainApplication.appContext;
      this.geofencingClient = LocationServices.getGeofencingClient(context);
      Geofence.Builder builder = new Geofence.Builder();
      builder.setRequestId("localRegion");
      builder.setCircularRegion(latitude, longitude, this.localRadius);
      builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
      // The local region may be reported up to 3,600,000 ms, one hour, late; the base region below
      // allows 60,000 ms, one minute.
      builder.setNotificationResponsiveness(3600000);
      builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
      Geofence localRegion = builder.build();
      Geofence.Builder builder2 = new Geofence.Builder();
      builder2.setRequestId("baseRegion");
      builder2.setCircularRegion(latitude, longitude, 200.0F);
      builder2.setExpirationDuration(Geofence.NEVER_EXPIRE);
      builder2.setNotificationResponsiveness(60000);
      builder2.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
      Geofence baseRegion = builder2.build();
      ArrayList geofences = new ArrayList();
      geofences.add(localRegion);
      // The base region is watched only when the app has a Tracks page, so the request holds one
      // or two geofences.
      if (MainApplication.hasTrackView) {
         geofences.add(baseRegion);
      }

      Preconditions.checkArgument(!geofences.isEmpty(), "No geofence has been added to this request.");
      ArrayList requestGeofences = new ArrayList(geofences);
      this.geofencingRequest = new GeofencingRequest.Builder().setInitialTrigger(3).addGeofences(requestGeofences).build();
      Intent geofenceIntent = new Intent(MainApplication.appContext, RegionManager$RegionReceiver.class);
      this.geofencePendingIntent = PendingIntent.getBroadcast(MainApplication.appContext, 0, geofenceIntent, 167772160);
      this.locationClient = LocationServices.getFusedLocationProviderClient(MainApplication.appContext);
      // Outside cloud mode, an hourly worker that needs a network connection is scheduled. The
      // unique name with KEEP leaves an already scheduled worker in place instead of replacing it.
      if (!MainApplication.isCloudMode) {
         Constraints workConstraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
         PeriodicWorkRequest.Builder work = new PeriodicWorkRequest.Builder(RTLocationWorker.class, 1L, TimeUnit.HOURS).setConstraints(workConstraints);
         work.addTag("requestTag");
         PeriodicWorkRequest request = work.build();
         WorkManager.getInstance(MainApplication.appContext).enqueueUniquePeriodicWork("foregroundLocation", ExistingPeriodicWorkPolicy.KEEP, request);
      }
   }

   public static void checkRunTracking(LocationGeofenceManager manager) {
      // Runs only with a Tracks page, when online, with runTrackState at 1, and when
      // AppUtils.isSameDay does not match the stored check date.
      if (MainApplication.hasTrackView && !MainApplication.storage.offlineMode && runTrackState == 1 && !AppUtils.isSameDay(null, AppPrefs.getDate("runTrackCheck"))) {
         if (MainApplication.isAppForeground) {
            MainApplication.currentActivity.showTrackingPrompt();
         } else if (AppContext.getInstance().checkState(0, false)) {
            TaskDispatcher.getInstance();
            Notification notification = TaskDispatcher.buildTrackingNotification("At Base Area", "At Base Area", 4, "Time to start tracking your runs!");
            TaskDispatcher.getNotificationManager().notify(4, notification);
         }

         // The date is stored even when neither a prompt nor a notification was shown, which
         // limits the check to once per day.
         AppPrefs.putDate("runTrackCheck", new Date());
      }

   }

   /**
    * Created on the first call and reused, so the geofences and the periodic work are set up once
    * per process.
    */
   public static LocationGeofenceManager getInstance() {
      if (sharedInstance == null) {
         sharedInstance = new LocationGeofenceManager();
      }

      return sharedInstance;
   }

   public final void requestLocationUpdates() {
      // Polling starts only with fine location granted, without active geofences, and if no
      // request was made before.
      if (!geofenceActive && ContextCompat.checkSelfPermission(MainApplication.appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && this.locationRequest == null) {
         // Requests balanced-power updates about once a minute, and only after 100 m of movement,
         // delivered on the main thread.
         LocationRequest request = this.locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 60000L).setMinUpdateIntervalMillis(60000L).setMaxUpdateDelayMillis(60000L).setMinUpdateDistanceMeters(100.0F).setMaxUpdateAgeMillis(60000L).build();
         this.locationClient.requestLocationUpdates(request, this.locationCallback, Looper.getMainLooper());
      }

   }

   public final void addGeofences() {
      // Without background permission, or once geofences are active, this falls back to
      // requestLocationUpdates; in the second case that call does nothing because geofenceActive
      // is set.
      if (ContextCompat.checkSelfPermission(MainApplication.appContext, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED && !geofenceActive) {
         this.geofencingClient.addGeofences(this.geofencingRequest, this.geofencePendingIntent).addOnSuccessListener(new RegionUpdateListener(this)).addOnFailureListener(new RegionUpdateListener(this));
         geofenceActive = true;
      } else {
         this.requestLocationUpdates();
      }

   }
}
