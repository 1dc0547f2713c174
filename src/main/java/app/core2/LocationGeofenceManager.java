package app.core2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.WorkSource;

import com.google.android.gms.internal.location.zzbi;
import com.google.android.gms.internal.location.zzct;
import com.google.android.gms.internal.location.zzek;
import com.google.android.gms.location.LocationRequest;
import com.welriria.app.RegionManager;
import com.welriria.core.RTLocationWorker;

import app.core.TaskDispatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Watches a region of radius localPushRadius around the configured coordinates, plus a 200 m
 * region in test mode. Without background-location permission it falls back to periodic location
 * updates.
 */
public final class LocationGeofenceManager {
   public static int runTrackState = -1;
   public static int regionState = -1;
   public final RegionLocationCallback locationCallback;
   public static boolean geofenceActive;
   public final PendingIntent geofencePendingIntent;
   public final zzbi locationClient;
   public final zzct geofencingClient;
   public final r3.k geofencingRequest;
   public LocationRequest locationRequest;
   public final float localRadius = MainApplication.storage.config.getFloat("localPushRadius");
   public static LocationGeofenceManager sharedInstance;

   public LocationGeofenceManager() {
      this.locationCallback = new RegionLocationCallback(this);
      // The config coordinates must be numeric strings, or parseDouble throws and construction
      // fails.
      double longitude = Double.parseDouble(MainApplication.storage.config.getString("longitude"));
      double latitude = Double.parseDouble(MainApplication.storage.config.getString("latitude"));
      Context context = MainApplication.appContext;
      int flags = r3.p_2.a;
      this.geofencingClient = new zzct(context);
      r3.i_2 builder = new r3.i_2();
      builder.a = "localRegion";
      builder.b(latitude, longitude, this.localRadius);
      builder.b = -1L;
      builder.g = 3600000;
      zzek localRegion = builder.a();
      r3.i_2 builder2 = new r3.i_2();
      builder2.a = "baseRegion";
      builder2.b(latitude, longitude, 200.0F);
      builder2.b = -1L;
      builder2.g = 60000;
      zzek baseRegion = builder2.a();
      ArrayList geofences = new ArrayList();
      geofences.add(localRegion);
      // The list always holds localRegion, so the non-empty check below passes.
      if (MainApplication.isTestMode) {
         geofences.add(baseRegion);
      }

      com.google.android.gms.common.internal.I_2.a("No geofence has been added to this request.", !geofences.isEmpty());
      ArrayList requestGeofences = new ArrayList(geofences);
      this.geofencingRequest = new r3.k(3, null, requestGeofences);
      Intent geofenceIntent = new Intent(MainApplication.appContext, RegionManager.RegionReceiver.class);
      this.geofencePendingIntent = PendingIntent.getBroadcast(MainApplication.appContext, 0, geofenceIntent, 167772160);
      this.locationClient = new zzbi(MainApplication.appContext);
      // Outside cloud mode, hourly work is enqueued under the unique name "foregroundLocation".
      if (!MainApplication.isCloudMode) {
         Object defaultNetworkRequest = v2.e_2.b;
         LinkedHashSet contentUriTriggers = new LinkedHashSet();
         v2.e_2 networkRequest = new v2.e_2(null);
         Set triggers = K6.l_2.b0(contentUriTriggers);
         l2.d_2 workConstraints = new l2.d_2(networkRequest, 2, false, false, false, false, -1L, -1L, triggers);
         l2.D_2 work = (l2.A_2)(new l2.A_2(RTLocationWorker.class, 1L, TimeUnit.HOURS)).e(workConstraints);
         work.d.add("requestTag");
         l2.B_2 request = (l2.B_2)work.a();
         l2.C_2.c(MainApplication.appContext).b(request, "foregroundLocation", l2.j.KEEP);
      }
   }

   public static void checkRunTracking(LocationGeofenceManager manager) {
      // Prompts at most once per recent period. runTrackCheck is stored after every attempt,
      // whether or not a prompt was shown.
      if (MainApplication.isTestMode && !MainApplication.storage.offlineMode && runTrackState == 1 && !AppUtils.isRecent(null, AppPrefs.getDate("runTrackCheck"))) {
         if (MainApplication.isAppForeground) {
            MainApplication.currentActivity.startTracking();
         } else if (CamReceiver.current().checkState(0, false)) {
            TaskDispatcher.getInstance();
            Notification notification = TaskDispatcher.buildTrackingNotification("At Base Area", "At Base Area", 4, "Time to start tracking your runs!");
            TaskDispatcher.getNotificationHelper().show(4, notification);
         }

         AppPrefs.putDate("runTrackCheck", new Date());
      }

   }

   public static LocationGeofenceManager getInstance() {
      if (sharedInstance == null) {
         sharedInstance = new LocationGeofenceManager();
      }

      return sharedInstance;
   }

   public final void requestLocationUpdates() {
      // Updates start at most once: only without active geofencing, with fine-location permission,
      // and when no request exists yet. Intervals are 60000 ms.
      if (!geofenceActive && G.a_2.checkSelfPermission(MainApplication.appContext, "android.permission.ACCESS_FINE_LOCATION") == 0 && this.locationRequest == null) {
         LocationRequest request = this.locationRequest = new LocationRequest(102, 60000L, 60000L, Math.max(0L, 60000L), Long.MAX_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE, 100.0F, true, 60000L, 0, 0, false, new WorkSource(null), null);
         RegionLocationCallback callback = this.locationCallback;
         Looper mainLooper = Looper.getMainLooper();
         this.locationClient.requestLocationUpdates(request, callback, mainLooper);
      }

   }

   public final void addGeofences() {
      if (G.a_2.checkSelfPermission(MainApplication.appContext, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0 && !geofenceActive) {
         zzct client = this.geofencingClient;
         r3.k request = this.geofencingRequest;
         PendingIntent pendingIntent = this.geofencePendingIntent;
         client.addGeofences(request, pendingIntent).addOnSuccessListener(new RegionUpdateListener(this)).addOnFailureListener(new RegionUpdateListener(this));
         // The flag is set right away, before the listeners run, so a second call does not add the
         // geofences again.
         geofenceActive = true;
      } else {
         // This runs when permission is missing or geofencing is already active; in the second
         // case requestLocationUpdates returns at once.
         this.requestLocationUpdates();
      }

   }
}
