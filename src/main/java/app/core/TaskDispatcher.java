/*
 * Routes a mix of callbacks and helpers through one class whose public data field holds a
 * different object for each type code. Examples are the notification manager (15), a
 * consent-source EnumMap (1 and the int constructor's default), a settings File (8), or objects
 * handed to the (data, type) constructor. Each instance method casts data to the class it needs,
 * so a caller must pair a method with an instance of the matching kind or the cast throws
 * ClassCastException. The static helpers share one lazily built type-15 instance for notification
 * work. The okhttp callbacks pick cams (11), contacts (12) or notices (any other type) by type,
 * update prefs, post follow-up work to the main handler and clear the owner's busy flag. For
 * sessions, checkForegroundSession and updateSessionState mark a start as pending, and
 * startSession records it and clears the mark.
 */
package app.core;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.android.gms.internal.measurement.zzr;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.apis.BackgroundTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import common.CurrentTimeProvider;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.ConsentStatusDecoder;
import app.analytics.DefaultSettingsJsonTransform;
import app.analytics.ErrorEventListener;
import app.analytics.EventLogger;
import app.analytics.MeasurementLog;
import app.analytics.SessionPrefs;
import app.analytics.LoggingComponent;
import app.analytics.MeasurementCore;
import app.analytics.SessionTracker;
import app.analytics.ConsentStatus;
import app.analytics.SettingsV3JsonTransform;
import app.analytics.MeasurementComponent;

import app.analytics.DispatchTask;
import app.analytics.SwitchTask;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.CamManager;
import app.core2.AppContext;
import app.core2.ContactActions;
import app.core2.MainApplication;
import app.core2.NoticeManager;
import app.core2.RetryScheduler;

public final class TaskDispatcher implements zzr, ErrorEventListener, Callback, OnCompleteListener, unidentified.LibraryInterface {


    /**
     * Shared instance filled in on first use by getInstance or getNotificationManager; neither
     * replaces it once it is set.
     */
    public static TaskDispatcher instance;
    /**
     * Fixed at construction; chooses the branch in the int constructor, onResponse, onFailure and
     * toString.
     */
    public final int type;
    public Object data;

    /**
     * Stores both values as given with no checks, so the caller must choose a type that matches
     * data's class, for example 11 with a CamManager for onResponse.
     */
    public TaskDispatcher(Object data, int type) {
        this.type = type;
        this.data = data;
    }

    // The meaning of data depends on type; 15 holds the notification manager wrapper.
    public TaskDispatcher(int type) {
        this.type = type;
        switch (type) {
            case 10:
                // Type 10 gets an empty concurrent map with initial capacity 16.
                data = new ConcurrentHashMap<>(16);
                break;
            case 15:
                Context context = MainApplication.appContext;
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                data = notificationManager;
                // Uses the ".tracking" channel id, the same one buildTrackingNotification passes
                // to its builder, so that channel exists once this type-15 instance has been
                // built.
                NotificationChannel notificationChannel = new NotificationChannel(".tracking", "Tracking & Sharing", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
                // Each type-15 construction also deletes five other channel ids: two built from
                // resourcePackage and three fixed ones.
                notificationManager.deleteNotificationChannel(MainApplication.resourcePackage + "_on");
                notificationManager.deleteNotificationChannel(MainApplication.resourcePackage + "_off");
                notificationManager.deleteNotificationChannel("glympse_message_channel");
                notificationManager.deleteNotificationChannel("glympse_channel");
                notificationManager.deleteNotificationChannel("glympse_user_msg_channel");
                break;
            // Type 17 leaves data null.
            case 17:
                break;
            default:
                // Every other type, type 1 included, gets an empty EnumMap keyed by consent.ConsentType, which
                // setConsentSource and toString use.
                data = new EnumMap<>(consent.ConsentType.class);
                break;
        }
    }

    /**
     * Builds the shared instance on first use with type 15, so data here is always the NotificationManagerCompat.
     */
    public static NotificationManagerCompat getNotificationManager() {
        if (TaskDispatcher.instance == null) {
            TaskDispatcher.instance = new TaskDispatcher(15);
        }
        return (NotificationManagerCompat) TaskDispatcher.instance.data;
    }

    /**
     * Keeps the stored "notificationStatus" int in step with the current notification state and
     * schedules follow-up check dates when it changes. The values follow the PackageManager
     * convention: 0 when granted or enabled, -1 when denied or disabled.
     */
    public static void checkNotificationPermission() {
        int storedStatus = AppPrefs.getIntPref("notificationStatus");
        int status = -1;
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and up, a stored 1 is kept without querying the permission. Any other
            // stored value is replaced by the live result, 0 or -1.
            if (storedStatus != 1) {
                status = ContextCompat.checkSelfPermission(MainApplication.appContext, "android.permission.POST_NOTIFICATIONS");
            } else {
                status = storedStatus;
            }
        } else if (!getNotificationManager().areNotificationsEnabled()) {
            AppPrefs.putBoolean("android.permission.POST_NOTIFICATIONS", false);
        } else {
            status = 0;
        }
        // Nothing is written when the status is unchanged.
        if (status != storedStatus) {
            AppPrefs.putInt(status, "notificationStatus");
            // Example: stored -1, now 0 → status saved as 0 and backGroundLocCheckDate set two
            // days ahead, then the method returns early.
            if (status == 0) {
                AppPrefs.putDate("backGroundLocCheckDate", new Date(System.currentTimeMillis() + (MainApplication.oneDayMillis * 2L)));
                return;
            }
            // Example: stored 0, now -1 (notifications turned off) → notificationCheckDate set
            // fourteen days ahead. A change from -1 to 1, or the reverse, only saves the status.
            if (storedStatus == 0) {
                AppPrefs.putDate("notificationCheckDate", new Date(System.currentTimeMillis() + (MainApplication.oneDayMillis * 14L)));
            }
        }
    }

    /**
     * Shares the lazy creation with getNotificationManager, so whichever runs first builds the one
     * type-15 instance.
     */
    public static TaskDispatcher getInstance() {
        if (TaskDispatcher.instance == null) {
            TaskDispatcher.instance = new TaskDispatcher(15);
        }
        return TaskDispatcher.instance;
    }

    // The launcher badge counts the app's notifications, so clearing them resets it.
    public static void resetBadge() {
        getNotificationManager().cancelAll();
    }


    /**
     * Builds the ongoing notification on the ".tracking" channel. Here status becomes the ticker
     * text, title and text are shown and also passed as extras, and action is sent as "noteType"
     * and decides the buttons and priority.
     */
    public static Notification buildTrackingNotification(String status, String title, int action, String text) {
        NotificationCompat.Action secondAction;
        NotificationCompat.Action firstAction;
        Intent mainIntent = new Intent(AppContext.ACTION_NOTIFICATION);
        PackageManager pm = MainApplication.appContext.getPackageManager();
        // Resolves the launcher activity class of resourcePackage so the tap intent targets that
        // activity explicitly.
        String name = pm.getLaunchIntentForPackage(MainApplication.resourcePackage).getComponent().getClassName();
        mainIntent.setClassName(MainApplication.appContext, name);
        mainIntent.putExtra("noteType", action);
        mainIntent.putExtra("title", title);
        mainIntent.putExtra("message", text);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses the same PendingIntent
        // and overwrites its extras, so a tap delivers only the latest title, message and
        // noteType.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(MainApplication.appContext, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Buttons appear only while an activity is current and action is 3 or 4: action 3 gives
        // "Stop" and "Resume", action 4 gives a single "Start Tracking" sent as
        // pauseTrackingAction. The broadcast intents share request code 0 but have different
        // actions, so each keeps its own PendingIntent.
        if (MainApplication.currentActivity != null && (action == 3 || action == 4)) {
            if (action == 3) {
                Intent stopIntent = new Intent(AppContext.stopTrackingAction);
                PendingIntent stopPendingIntent = PendingIntent.getBroadcast(MainApplication.appContext, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                IconCompat stopIcon = IconCompat.createWithResource(MainApplication.appContext, R.drawable.ic_stop);
                Bundle stopExtras = new Bundle();
                CharSequence stopLabel = "Stop";
                firstAction = new NotificationCompat.Action.Builder(stopIcon, stopLabel, stopPendingIntent).addExtras(stopExtras).build();
                Intent resumeIntent = new Intent(AppContext.resumeTrackingAction);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(MainApplication.appContext, 0, resumeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                IconCompat icon = IconCompat.createWithResource(MainApplication.appContext, R.drawable.ic_stop);
                Bundle extras = new Bundle();
                CharSequence label = "Resume";
                secondAction = new NotificationCompat.Action.Builder(icon, label, pendingIntent).addExtras(extras).build();
            }
            else {
                Intent intent = new Intent(AppContext.pauseTrackingAction);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(MainApplication.appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                IconCompat icon = IconCompat.createWithResource(MainApplication.appContext, R.drawable.ic_stop);
                Bundle extras = new Bundle();
                CharSequence label = "Start Tracking";
                secondAction = new NotificationCompat.Action.Builder(icon, label, pendingIntent).addExtras(extras).build();
                firstAction = null;
            }
        }
        else {
            firstAction = null;
            secondAction = null;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MainApplication.appContext, ".tracking");
        builder.setSmallIcon(R.drawable.ic_stop); // stop icon
        Bitmap largeIcon = null;
        try {
            // If decoding fails or runs out of memory, largeIcon stays null and setLargeIcon(null)
            // leaves the notification without a large icon.
            largeIcon = BitmapFactory.decodeResource(MainApplication.appResources, R.mipmap.ic_launcher);
        } catch (OutOfMemoryError ignored) {}

        builder.setLargeIcon(largeIcon);
        builder.setColor(MainApplication.storage.trackAccentColor);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(status);
        builder.setShowWhen(true);
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
        // Ongoing, so the user cannot swipe it away; cancelAll in resetBadge still removes it.
        builder.setOngoing(true);
        builder.setCategory("alarm");
        builder.setContentIntent(mainPendingIntent);
        // Action 1 is the only case that gets the default priority here.
        builder.setPriority((action != 1) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        // Added in this order, so "Stop" comes before "Resume".
        if (firstAction != null) builder.addAction(firstAction);
        if (secondAction != null) builder.addAction(secondAction);
        return builder.build();
    }

    /**
     * Only a one-character string is decoded. For example, "G" goes to
     * ConsentStatusDecoder.decode('G'), while null, "" or "GG" give UNINITIALIZED. The result
     * becomes data of a new type-2 instance.
     */
    public static TaskDispatcher ofStatus(String status) {
        ConsentStatus consentStatus = (TextUtils.isEmpty(status) || status.length() > 1) ? ConsentStatus.UNINITIALIZED : ConsentStatusDecoder.decode(status.charAt(0));
        return new TaskDispatcher(consentStatus, 2);
    }

    /**
     * Needs data to be an EventLogger. A non-empty str throws IllegalStateException. Otherwise the
     * bundle is logged as an "_err" event with origin "auto" at the current wall-clock time.
     */
    @Override
    public void onErrorEvent(String str, String str2, Bundle bundle) {
        final EventLogger analytics = (EventLogger) data;
        if (!TextUtils.isEmpty(str)) {
            throw new IllegalStateException("Unexpected call on client side");
        }
        final MeasurementCore core = (MeasurementCore) analytics.core;
        // getClass() here only forces a NullPointerException if clock is null; the timestamp
        // itself comes from System.currentTimeMillis.
        core.clock.getClass();
        analytics.logEvent("auto", "_err", bundle, true, true, System.currentTimeMillis());
    }

    /**
     * Needs data to be a RetryScheduler. Whatever the task's outcome, this clears its pending task
     * and running flag, then calls MainApplication.setUseCloud(0).
     */
    @Override
    public void onComplete(Task task) {
        ((RetryScheduler) data).pendingTask = null;
        ((RetryScheduler) data).running = false;
        MainApplication.setUseCloud(0);
    }

    public settings.Settings parseSettings(final JSONObject jsonObject) throws JSONException {
        // getInt throws JSONException when settings_version is missing. Only version 3 gets SettingsV3JsonTransform;
        // every other version falls back with an error log.
        final int version = jsonObject.getInt("settings_version");
        settings.SettingsJsonTransform transform;
        if (version != 3) {
            Log.e("FirebaseCrashlytics", "Could not determine SettingsJsonTransform for settings version " + version + ". Using default settings values.", (Throwable)null);
            transform = new DefaultSettingsJsonTransform(14);
        }
        else {
            transform = new SettingsV3JsonTransform(15);
        }
        // Needs data to be a CurrentTimeProvider, as the type-8 constructor does not set one; the
        // chosen transform builds the Settings from it and the JSON.
        return transform.buildFromJson((CurrentTimeProvider) data, jsonObject);
    }

    /**
     * Handles a finished HTTP call for the owner held in data: CamManager for 11, ContactActions
     * for 12, NoticeManager otherwise.
     */
    @Override // okhttp3.Callback
    public void onResponse(final Call call, final Response response) {
        switch (type) {
            // loaded records whether the cams list is current; if it ends false, BackgroundTask(6)
            // is posted to the main handler.
            case 11: {
                CamManager camManager = (CamManager) data;
                boolean loaded;
                if (response.isSuccessful()) {
                    loaded = false;
                    try {
                        // resolvedCams is replaced before parsing, so earlier results are dropped
                        // even when parsing fails.
                        camManager.resolvedCams = new plist.DictionaryList(10);
                        loaded = CamManager.parseCamsData(camManager, response.body().string());
                        if (loaded) {
                            String etag = response.headers().get("Etag");
                            if (etag != null) {
                                AppPrefs.putString("lastCamsETag", etag);
                            }
                            camManager.lastModified = new Date();
                            AppPrefs.putDate("lastCamsCheck", null);
                            plist.DictionaryList cachedCams = (plist.DictionaryList) AppUtils.loadPlist(MainApplication.storageDir, "CamsList.plist");
                            // The plist is saved and SwitchTask(this, 5) posted only when the
                            // parsed list differs from the cached CamsList.plist; an equal list
                            // skips both.
                            if (!camManager.resolvedCams.equals(cachedCams)) {
                                AppUtils.savePlist("CamsList.plist", camManager.resolvedCams);
                                MainApplication.mainHandler.post(new SwitchTask(this, 5));
                            }
                        }
                    } catch (Exception ex) {
                        // An exception keeps loaded at its last value: false if thrown during
                        // reading or parsing, but true if thrown after a successful parse, for
                        // example while saving.
                        ex.printStackTrace();
                    }
                } else {
                    // The body of a failed response is closed to release the connection. A 304
                    // counts as loaded and writes lastCamsCheck, so no retry task is posted.
                    response.body().close();
                    if (response.code() == 304) {
                        AppPrefs.putDate("lastCamsCheck", null);
                        loaded = true;
                    } else {
                        loaded = false;
                    }
                }
                if (!loaded) {
                    MainApplication.mainHandler.post(new BackgroundTask(6));
                }
                // Cleared on every branch that reaches here, after any retry task is posted.
                camManager.fetching = false;
                return;
            }
            case 12: {
                ContactActions contactActions = (ContactActions) data;
                boolean loaded = false;
                if (response.isSuccessful()) {
                    try {
                        // A null root leaves loaded false, so BackgroundTask(7) is posted below.
                        plist.Dictionary root = (plist.Dictionary) AppUtils.parse(response.body().string());
                        if (root != null) {
                            // The same contactGroups list goes through normalizeGroups,
                            // updateGroups and cacheGroups, with the whole root saved to
                            // ContactsRoot.plist in between.
                            ContactActions.normalizeGroups((plist.DictionaryList) root.get("contactGroups"));
                            ContactActions.updateGroups(contactActions, (plist.DictionaryList) root.get("contactGroups"));
                            AppUtils.savePlist("ContactsRoot.plist", root);
                            ContactActions.cacheGroups((plist.DictionaryList) root.get("contactGroups"));
                            String etag = response.headers().get("Etag");
                            if (etag != null) {
                                AppPrefs.putString("lastContactsETag", etag);
                            }
                            contactActions.lastModified = new Date();
                            AppPrefs.putDate("lastContactsCheck", null);
                            loaded = true;
                            // A failure while posting the DispatchTask is caught here, so loaded
                            // stays true and no retry is posted.
                            try {
                                MainApplication.mainHandler.post(new DispatchTask(this, root, 3, false));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    catch (Exception ex) {
                        // Any earlier failure resets loaded to false, even if some steps above
                        // have already saved data.
                        loaded = false;
                        ex.printStackTrace();
                    }
                } else {
                    response.body().close();
                    if (response.code() == 304) {
                        AppPrefs.putDate("lastContactsCheck", null);
                        loaded = true;
                    }
                }
                if (!loaded) {
                    MainApplication.mainHandler.post(new BackgroundTask(7));
                }
                contactActions.isChecking = false;
                return;
            }
            default: {
                if (response.isSuccessful()) {
                    try {
                        // The ETag is stored before parsing, so it is kept even if the text then
                        // fails to parse.
                        final String text = response.body().string();
                        final String etag = response.headers().get("Etag");
                        if (etag != null) {
                            AppPrefs.putString("lastNoticeETag", etag);
                        }
                        final plist.Dictionary notices = (plist.Dictionary) AppUtils.parse(text);
                        // The parsed notices are handed to the main thread in a DispatchTask with
                        // code 8.
                        MainApplication.mainHandler.post(new DispatchTask(this, notices, 8, false));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    response.body().close();
                }
                ((NoticeManager) data).isChecking = false;
                // Unlike cases 11 and 12, the notice branch posts no retry; the busy flag is
                // cleared and lastNoticeCheck written whether or not the response succeeded.
                AppPrefs.putDate("lastNoticeCheck", null);
                return;
            }
        }
    }

    /**
     * Handles a transport failure. Cams (11) and contacts (12) post the same retry task as an
     * unsuccessful response and clear their busy flag; notices only clear isChecking and do not
     * write lastNoticeCheck.
     */
    @Override // okhttp3.Callback
    public void onFailure(final Call call, final IOException ex) {
        switch (type){
            default: {
                ex.printStackTrace();
                ((NoticeManager) data).isChecking = false;
                return;
            }
            case 11: {
                ex.printStackTrace();
                CamManager camManager = (CamManager) data;
                MainApplication.mainHandler.post(new BackgroundTask(6));
                camManager.fetching = false;
                return;
            }
            case 12: {
                ex.printStackTrace();
                ContactActions contactActions = (ContactActions) data;
                MainApplication.mainHandler.post(new BackgroundTask(7));
                contactActions.isChecking = false;
                return;
            }
        }

    }

    /**
     * Needs data to be a SessionTracker and starts with tracker.checkOnWorkerThread(). When the
     * session has expired as of now, a start is marked pending; it happens here only in the
     * foreground. Otherwise the flag stays set and a later updateSessionState starts the session.
     */
    public void checkForegroundSession() {
        final SessionTracker tracker = (SessionTracker) data;
        tracker.checkOnWorkerThread();
        final MeasurementCore service = (MeasurementCore) tracker.core;
        final SessionPrefs prefs = service.prefs;
        MeasurementCore.checkInitialized(prefs);
        final time.WallClock clock = service.clock;
        clock.getClass();
        if (prefs.isSessionExpired(System.currentTimeMillis())) {
            MeasurementCore.checkInitialized(prefs);
            prefs.sessionStartPending.set(true);
            final ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
            // getMyMemoryState fills the passed object with this process's state, including
            // importance.
            ActivityManager.getMyMemoryState(runningAppProcessInfo);
            // A session starts here only while the process is in the foreground.
            if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                MeasurementLog log = service.logger;
                MeasurementCore.checkInitialized(log);
                log.n.log("Detected application was in foreground");
                startSession(System.currentTimeMillis());
            }
        }

    }

    /**
     * The expiry check runs before lastActiveTime is overwritten with timestamp. An expired
     * session marks a start as pending and calls onSessionExpired. A start that is pending, from
     * this call or an earlier one, is then run with the same timestamp.
     */
    public void updateSessionState(final long timestamp) {
        final SessionTracker tracker = (SessionTracker) data;
        tracker.checkOnWorkerThread();
        tracker.checkInitialized();
        final MeasurementCore service = (MeasurementCore) tracker.core;
        final SessionPrefs prefs = service.prefs;
        MeasurementCore.checkInitialized(prefs);
        if (prefs.isSessionExpired(timestamp)) {
            MeasurementCore.checkInitialized(prefs);
            prefs.sessionStartPending.set(true);
            service.sessionTracker().onSessionExpired();
        }
        MeasurementCore.checkInitialized(prefs);
        prefs.lastActiveTime.set(timestamp);
        if (prefs.sessionStartPending.get()) {
            this.startSession(timestamp);
        }
    }

    /**
     * Reads the type-8 settings File held in data. It returns null when the file is missing,
     * unreadable or not valid JSON; any exception is logged, not thrown.
     */
    public JSONObject readCachedSettings() {
        JSONObject json = null;
        FileInputStream fileInputStream = null;
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null);
        }

        try {
            File settingsFile = (File) data;
            if (!settingsFile.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null);
                }
            } else {
                fileInputStream = new FileInputStream(settingsFile);
                String result = common.CommonUtils.streamToString(fileInputStream);
                json = new JSONObject(result);
            }
        } catch (Exception ex) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", ex);
        } finally {
            // Runs on every path, including when the file was missing and the stream is still
            // null.
            common.CommonUtils.closeOrLog(fileInputStream, "Error while closing settings cache file.");
        }

        return json;
    }

    public void startSession(final long timestamp) {
        final SessionTracker tracker = (SessionTracker) data;
        tracker.checkOnWorkerThread();
        final MeasurementCore service = (MeasurementCore) tracker.core;
        // Nothing is recorded or logged unless service.isEnabled() is true.
        if (service.isEnabled()) {
            final SessionPrefs prefs = service.prefs;
            MeasurementCore.checkInitialized(prefs);
            prefs.lastActiveTime.set(timestamp);
            service.clock.getClass();
            // The elapsed-realtime value is used only in the log line; the stored times use the
            // caller's timestamp.
            final long elapsedRealtime = SystemClock.elapsedRealtime();
            MeasurementLog log = service.logger;
            MeasurementCore.checkInitialized(log);
            log.n.log(elapsedRealtime, "Session started, time");
            // The session id is in seconds while timestamp stays in milliseconds; for example, timestamp =
            // 12_345_678 gives 12_345.
            final long sessionId = timestamp / 1000L;
            EventLogger analytics = service.eventLogger;
            MeasurementCore.checkInitialized(analytics);
            // The session id is stored as the "_sid" user property with origin "auto", then saved
            // in prefs.
            analytics.setUserProperty(timestamp, Long.valueOf(sessionId), "auto", "_sid");
            MeasurementCore.checkInitialized(prefs);
            prefs.sessionId.set(sessionId);
            // This clears sessionStartPending, which checkForegroundSession and updateSessionState set.
            prefs.sessionStartPending.set(false);
            final Bundle bundle = new Bundle();
            bundle.putLong("_sid", sessionId);
            MeasurementCore.checkInitialized(analytics);
            analytics.logEvent("auto", "_s", bundle, timestamp);
            // The stored ffr value, when not empty, is logged as a separate "_ssr" event with an
            // "_ffr" parameter at the same timestamp.
            final String g2 = prefs.ffr.get();
            if (!TextUtils.isEmpty((CharSequence)g2)) {
                final Bundle bundle2 = new Bundle();
                bundle2.putString("_ffr", g2);
                MeasurementCore.checkInitialized(analytics);
                analytics.logEvent("auto", "_ssr", bundle2, timestamp);
            }
        }

    }

    /**
     * Needs data to be an EnumMap, as in type 1 or the int constructor's default. A second call
     * for the same key replaces the earlier source.
     */
    public void setConsentSource(final consent.ConsentType key, final consent.ConsentSource value) {
        ((EnumMap) data).put(key, value);
    }

    /**
     * Maps a numeric code to a source: -30 → TCF, -20 → API, -10 → MANIFEST, 0 → API, 30 →
     * INITIALIZATION, any other code → UNSET. Example: 30 gives INITIALIZATION, while 10 gives
     * UNSET.
     */
    public void setConsentSourceFromCode(final consent.ConsentType consentType, final int code) {
        consent.ConsentSource consentSource = consent.ConsentSource.MANIFEST;
        if (code != -30) {
            if (code != -20) {
                if (code != -10) {
                    if (code != 0) {
                        if (code != 30) {
                            consentSource = consent.ConsentSource.UNSET;
                        }
                        else {
                            consentSource = consent.ConsentSource.INITIALIZATION;
                        }
                    }
                    else {
                        consentSource = consent.ConsentSource.API;
                    }
                }
            }
            else {
                consentSource = consent.ConsentSource.API;
            }
        }
        else {
            consentSource = consent.ConsentSource.TCF;
        }
        this.setConsentSource(consentType, consentSource);
    }

    @Override
    public String toString() {
        // Only type 1 has its own form: "1", then one code per consent.ConsentType value in declaration order,
        // with UNSET for missing keys.
        switch(type) {
            default: {
                return super.toString();
            }
            case 1: {
                final StringBuilder sb = new StringBuilder("1");
                final consent.ConsentType[] values = consent.ConsentType.values();
                for (int i = 0; i < values.length; ++i) {
                    consent.ConsentSource source = (consent.ConsentSource) ((EnumMap) data).get(values[i]);
                    if (source == null) {
                        source = consent.ConsentSource.UNSET;
                    }
                    // Each consent type adds its source's code, so the output length is one more
                    // than the number of consent types, whatever the map holds.
                    sb.append(source.code);
                }
                return sb.toString();
            }
        }
    }

    /**
     * Needs data to be a LoggingComponent. It picks a sink from level and the two flags, then logs
     * with at most three arguments.
     */
    @Override
    public void zza(int level, String message, List args, boolean isService, boolean isRemote) {
        MeasurementComponent source = (LoggingComponent) data;
        // level 1 → m; level 2 → g if isService, else h if not isRemote, else f; level 4 → n;
        // level 5 → j, k or i by the same flags; level 3 and every other value → l.
        int index = level - 1;
        app.analytics.LogSink sink;
        if (index != 0) {
            if (index != 1) {
                if (index != 3) {
                    if (index != 4) {
                        MeasurementLog log = ((MeasurementCore) source.core).logger;
                        MeasurementCore.checkInitialized(log);
                        sink = log.l;
                    } else if (isService) {
                        MeasurementLog log = ((MeasurementCore) source.core).logger;
                        MeasurementCore.checkInitialized(log);
                        sink = log.j;
                    } else if (!isRemote) {
                        MeasurementLog log = ((MeasurementCore) source.core).logger;
                        MeasurementCore.checkInitialized(log);
                        sink = log.k;
                    } else {
                        MeasurementLog log = ((MeasurementCore) source.core).logger;
                        MeasurementCore.checkInitialized(log);
                        sink = log.i;
                    }
                } else {
                    MeasurementLog log = ((MeasurementCore) source.core).logger;
                    MeasurementCore.checkInitialized(log);
                    sink = log.n;
                }
            } else if (isService) {
                MeasurementLog log = ((MeasurementCore) source.core).logger;
                MeasurementCore.checkInitialized(log);
                sink = log.g;
            } else if (!isRemote) {
                MeasurementLog log = ((MeasurementCore) source.core).logger;
                MeasurementCore.checkInitialized(log);
                sink = log.h;
            } else {
                MeasurementLog log = ((MeasurementCore) source.core).logger;
                MeasurementCore.checkInitialized(log);
                sink = log.f;
            }
        } else {
            MeasurementLog log = ((MeasurementCore) source.core).logger;
            MeasurementCore.checkInitialized(log);
            sink = log.m;
        }
        // One argument is passed before the message, unlike two or three, which follow it. With
        // none or more than three, only the message is logged and the arguments are dropped.
        int size = args.size();
        if (size != 1) {
            if (size != 2) {
                if (size != 3) {
                    sink.log(message);
                    return;
                }
                sink.log(message, args.get(0), args.get(1), args.get(2));
                return;
            }
            sink.log(message, args.get(0), args.get(1));
            return;
        }
        sink.log(args.get(0), message);
    }

    /**
     * Copies the entries into a new map, so later changes to the caller's map do not reach this
     * type-1 instance.
     */
    public TaskDispatcher(EnumMap map) {
        this.type = 1;
        EnumMap copy = new EnumMap<>(consent.ConsentType.class);
        this.data = copy;
        copy.putAll(map);
    }

    /**
     * Type 8 points data at a settings JSON file under the store's root directory, the file
     * readCachedSettings opens.
     */
    public TaskDispatcher(files.FileStore settingsDirs) {
        this.type = 8;
        this.data = new File((File) settingsDirs.rootDir, "com.crashlytics.settings.json");
    }

    /**
     * Type 0, with the uuid as data.
     */
    public TaskDispatcher(UUID uuid, int version, byte[] schemeData, UUID[] keyIds) {
        this.type = 0;
        this.data = uuid;
    }

}
