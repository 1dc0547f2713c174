package app.core2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.welriria.app.LocationService;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

import app.core.TaskDispatcher;
import app.receiver.AppBroadcastReceiver;
import geo.GeoPoint;
import geo.GridHit;
import plist.BinaryData;
import plist.ConfigDate;
import plist.Dictionary;
import plist.DictionaryList;

/**
 * The GPS tracking and location-sharing engine. mode holds the bits: 1 shows my position on the
 * map, 2 follows it, 4 tracks runs into today's log, 8 shares my position with the selected
 * group. applyMode turns the bits it is given on, or off when 16 is added (20 stops tracking).
 */
public final class AppContext implements LocationListener {
    public static final String ACTION_STATE_CHANGED = MainApplication.resourcePackage + ".trackingStateChanged";
    public static final String locationUpdateAction = MainApplication.resourcePackage + ".locationUpdated";
    // The notification and alert actions: pauseTrackingAction starts tracking (the "Start
    // Tracking" button), resumeTrackingAction restores the suspended mode.
    public static final String pauseTrackingAction = MainApplication.resourcePackage + ".startTracking";
    public static final String stopTrackingAction = MainApplication.resourcePackage + ".stopTracking";
    public static final String resumeTrackingAction = MainApplication.resourcePackage + ".resumeTracking";
    public static final String ACTION_NOTIFICATION = MainApplication.resourcePackage + ".showMainActivity";
    // Seconds without a move before tracking is suspended, indexed by pref_suspend (0 = never).
    public static final int[] SUSPEND_STEPS = {0, 600, 1200, 1800};
    // Hours of tracking after which logging stops, indexed by pref_stoplogs: never, after 4
    // hours, at the end of the day (24 stops at the midnight after the start).
    public static final int[] stopLogValues = {0, 4, 24};
    public static final float MAX_ACCURACY = 50.0f;

    private static AppContext instance;
    private static Navigator navigator;

    public int mode;
    public int pendingMode;
    public int suspendedMode;
    private int pausedMode;
    public int groupId;
    public int selectedGroup;
    public int sharingCount;
    public int stopLogs;
    private int updateInterval = 60;
    public float batteryLevel = 1.0f;
    public long lastMoveTime;
    private long lastSaveTime;
    private long trackStartTime;
    public long timeScreenOn;
    public PointF lastPoint;
    private Location lastLocation;
    private Location moveLocation;
    private float lastBatteryLevel = 1.0f;
    public String trackOwner;
    public Date trackDate;
    public tracking.LocationListener locationListener;
    public final LocationManager locationManager;
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Today's log while tracking, and the run being recorded (null between runs).
    private Dictionary dayLog;
    private Dictionary currentRun;
    private int topIndex;
    private double topElevation;
    private int lowIndex;
    private double lowElevation;

    public AppContext() {
        Context context = MainApplication.appContext;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        stopLogs = stopLogValues[AppPrefs.getStringInt("pref_stoplogs")];
        // System broadcasts, so the receiver is registered with the context, not locally.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
        context.registerReceiver(new AppBroadcastReceiver(this, 15), filter);
    }

    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public static Navigator getNavigator() {
        if (navigator == null) {
            navigator = new Navigator();
        }
        return navigator;
    }

    /**
     * Notification 3 (tracking suspended) comes back as the Resume/Stop alert, any other id as a
     * plain warning.
     */
    public static void showTrackingNotice(int id, String title, String text) {
        if (id == 3) {
            MainApplication.showAlert(title, text, "Resume", "Stop", resumeTrackingAction, stopTrackingAction);
        } else {
            MainApplication.showWarning(title, text);
        }
    }

    /**
     * True when the bits may be turned on: they are not all on already (0 asks about tracking)
     * and fine location is granted. With alert set, a missing grant is explained.
     */
    public boolean checkState(int bits, boolean alert) {
        int wanted = bits == 0 ? 4 : bits;
        if ((mode & wanted) == wanted) return false;
        if (ContextCompat.checkSelfPermission(MainApplication.appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (alert) MainApplication.showWarning("Location Not Available", "Allow this app to use your precise location in Settings to use tracking and sharing.");
            return false;
        }
        return true;
    }

    public void applyMode(int bits) {
        int oldMode = mode;
        int newMode;
        if ((bits & 16) != 0) {
            newMode = oldMode & ~(bits & 15);
        } else {
            int added = bits & ~oldMode & 15;
            if (added != 0 && !checkState(added, true)) return;
            newMode = oldMode | bits;
        }
        if (newMode == oldMode) return;
        // Tracking or sharing that goes off can be resumed with resumeTrackingAction.
        if ((oldMode & ~newMode & 12) != 0) {
            pendingMode = oldMode & 12;
            groupId = selectedGroup;
        }
        mode = newMode;
        // The inactivity check counts from the start of tracking or sharing, and the shared log
        // is today's.
        if ((newMode & 12) != 0 && (oldMode & 12) == 0) {
            lastMoveTime = System.currentTimeMillis();
            trackOwner = MainApplication.installationId;
            trackDate = new Date();
        }
        if ((newMode & 4) != 0 && (oldMode & 4) == 0) startLog();
        if ((newMode & 4) == 0 && (oldMode & 4) != 0) endLog();
        if ((newMode & 8) != (oldMode & 8)) {
            LeaderManager leaderManager = LeaderManager.getInstance();
            leaderManager.syncSharingGroup((newMode & 8) != 0 ? leaderManager.findMembershipByGroupId(selectedGroup) : null);
        }
        if ((newMode & 15) == 0 || (newMode & 12) != (oldMode & 12) || (oldMode & 15) == 0) restartUpdates();
        if (locationListener != null) locationListener.runModeChanged(newMode, oldMode);
        MainApplication.sendEvent(ACTION_STATE_CHANGED);
    }

    /**
     * The location service is started again for the current bits; it runs in the foreground
     * while tracking or sharing.
     */
    public void restartUpdates() {
        Context context = MainApplication.appContext;
        Intent intent = new Intent(context, LocationService.class);
        context.stopService(intent);
        if ((mode & 15) == 0) return;
        if ((mode & 12) != 0) ContextCompat.startForegroundService(context, intent);
        else context.startService(intent);
    }

    /**
     * The app went to the background: the map bits up to the given one (2 covers 1 and 2) are
     * switched off until resume.
     */
    public void pause(int bits) {
        int mask = (bits << 1) - 1;
        pausedMode = mode & mask;
        if (pausedMode != 0) applyMode(16 | pausedMode);
    }

    public void resume() {
        if (pausedMode != 0) applyMode(pausedMode);
        pausedMode = 0;
        apply();
    }

    /**
     * Sharing with a group turns bit 8 on for it; 0 stops sharing.
     */
    public void setSelectedGroup(int id) {
        if ((mode & 8) != 0) applyMode(24);
        selectedGroup = id;
        if (id != 0) applyMode(8);
        MainApplication.sendEvent(LeaderManager.GROUP_MEMBER_STATUS_CHANGED);
    }

    public void setUpdateInterval(int seconds) {
        updateInterval = seconds;
    }

    /**
     * Applies the stop-logs setting: tracking stops once its time is up.
     */
    public void apply() {
        if (stopLogs <= 0 || (mode & 4) == 0) return;
        Calendar stop = Calendar.getInstance();
        stop.setTimeInMillis(trackStartTime);
        if (stopLogs == 24) {
            stop.set(Calendar.HOUR_OF_DAY, 0);
            stop.set(Calendar.MINUTE, 0);
            stop.set(Calendar.SECOND, 0);
            stop.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            stop.add(Calendar.HOUR_OF_DAY, stopLogs);
        }
        if (System.currentTimeMillis() >= stop.getTimeInMillis()) {
            applyMode(20);
            pendingMode = 0;
            showNotice(2, "Tracking Stopped", "Tracking stops at the time chosen in Settings.");
        }
    }

    /**
     * When the battery drops below 10 % tracking and sharing are suspended, as after a long stop.
     */
    public void onBatteryChanged() {
        if (batteryLevel < 0.1f && lastBatteryLevel >= 0.1f && (mode & 12) != 0) {
            suspendTracking("Your battery is low. Tracking and sharing are suspended to save power.");
        }
        lastBatteryLevel = batteryLevel;
    }

    // Battery saver: tracking and sharing stop until battery saver is turned off again.
    public void suspendForBatterySaver(String message) {
        suspendedMode = mode & 12;
        applyMode(28);
        showNotice(2, "Battery Saver", message);
    }

    // Tracking and sharing are suspended; the user can resume or stop them.
    public void suspendTracking(String message) {
        if ((mode & 12) == 0) return;
        applyMode(28);
        showNotice(3, "Tracking is Suspended", message);
    }

    // In the app as an alert, otherwise as tracking notification id.
    private void showNotice(int id, String title, String message) {
        if (MainApplication.isAppForeground) {
            showTrackingNotice(id, title, message);
        } else {
            TaskDispatcher.getNotificationManager().notify(id, TaskDispatcher.buildTrackingNotification(title, title, id, message));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        GridHit hit = MainApplication.storage.findNearestGrid(new GeoPoint(location));
        PointF mapPoint = hit.point != null ? hit.point : new PointF();
        // A move of 25 m or more from the last place counts for the inactivity check.
        if (moveLocation == null || moveLocation.distanceTo(location) >= 25.0f) {
            moveLocation = location;
            lastMoveTime = System.currentTimeMillis();
            lastPoint = mapPoint;
        }
        if (locationListener != null) {
            locationListener.newPoint(mapPoint, hit.index, location);
            if (location.hasBearing()) locationListener.newHeading(location.getBearing());
        }
        // A fix less accurate than MAX_ACCURACY meters is left out of the log.
        if ((mode & 4) != 0 && location.getAccuracy() <= MAX_ACCURACY) {
            addPoint(location);
            lastLocation = location;
        }
        if ((mode & 8) != 0) {
            sharingCount++;
            MainApplication.sendEvent(locationUpdateAction);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if ((mode & 12) != 0) showNotice(2, "Location Services Off", "Turn on location services to keep tracking.");
    }

    // Today's log is continued, or started when there is none.
    private void startLog() {
        dayLog = DeviceRegistry.getInstance().getTodayLog();
        if (dayLog == null) {
            dayLog = new Dictionary();
            dayLog.put(new ConfigDate(new Date()), "logDate");
            dayLog.put("logRuns", new DictionaryList(10));
            dayLog.put("logPoints", new DictionaryList(1000));
            dayLog.put(0.0, "logDrop");
            dayLog.put(0.0, "logDistance");
        }
        trackDate = ((ConfigDate) dayLog.get("logDate")).date;
        trackStartTime = System.currentTimeMillis();
        currentRun = null;
        lastLocation = null;
        topIndex = -1;
    }

    private void endLog() {
        if (dayLog == null) return;
        endRun();
        // A day without a single fix is no ski day.
        if (!((DictionaryList) dayLog.get("logPoints")).items.isEmpty()) saveLog();
        dayLog = null;
    }

    /**
     * Packs the fix (see overlay.GpxWriter for the layout) and follows runs: a run starts after
     * a 10 m drop below the last high point and ends after a 20 m climb above its low point.
     */
    private void addPoint(Location location) {
        if (dayLog == null) return;
        DictionaryList points = (DictionaryList) dayLog.get("logPoints");
        double elevation = location.getAltitude();
        float step = lastLocation != null ? lastLocation.distanceTo(location) : 0.0f;
        int distance = 0;
        if (!points.items.isEmpty()) {
            distance = ByteBuffer.wrap(((BinaryData) points.last()).bytes).getInt(28) + (int) (step * 32);
        }
        ByteBuffer buffer = ByteBuffer.allocate(32);
        buffer.putDouble(location.getLatitude()).putDouble(location.getLongitude());
        buffer.putFloat((float) elevation).putDouble(location.getTime() / 1000.0).putInt(distance);
        points.add(new BinaryData(buffer.array()));
        int index = points.items.size() - 1;

        if (currentRun == null) {
            if (topIndex < 0 || elevation > topElevation) {
                topIndex = index;
                topElevation = elevation;
            } else if (topElevation - elevation >= 10.0) {
                currentRun = new Dictionary();
                currentRun.put(startTime(points, topIndex), "trackStartTime");
                currentRun.put(topIndex, "trackStartPoint");
                currentRun.put(true, "trackEnabled");
                currentRun.put(0.0, "trackMaxSpeed");
                lowIndex = index;
                lowElevation = elevation;
            }
        } else if (elevation < lowElevation) {
            lowIndex = index;
            lowElevation = elevation;
        } else if (elevation - lowElevation >= 20.0) {
            endRun();
            topIndex = index;
            topElevation = elevation;
        }
        if (currentRun != null && location.hasSpeed() && location.getSpeed() > currentRun.getDouble("trackMaxSpeed")) {
            currentRun.put((double) location.getSpeed(), "trackMaxSpeed");
        }
        if (System.currentTimeMillis() - lastSaveTime >= updateInterval * 1000L) {
            lastSaveTime = System.currentTimeMillis();
            saveLog();
        }
    }

    // The open run ends at its low point; runs with less than 30 m of drop are dropped.
    private void endRun() {
        if (currentRun == null) return;
        Dictionary run = currentRun;
        currentRun = null;
        double drop = topElevation - lowElevation;
        if (drop < 30.0) return;
        DictionaryList points = (DictionaryList) dayLog.get("logPoints");
        int start = run.getInt("trackStartPoint");
        ByteBuffer first = ByteBuffer.wrap(((BinaryData) points.get(start)).bytes);
        ByteBuffer last = ByteBuffer.wrap(((BinaryData) points.get(lowIndex)).bytes);
        double distance = (last.getInt(28) - first.getInt(28)) / 32.0;
        run.put(lowIndex, "trackEndPoint");
        run.put(last.getDouble(20) - first.getDouble(20), "trackDuration");
        run.put(drop, "trackDrop");
        run.put(distance, "trackDistance");
        ((DictionaryList) dayLog.get("logRuns")).add(run);
        dayLog.put(dayLog.getDouble("logDrop") + drop, "logDrop");
        dayLog.put(dayLog.getDouble("logDistance") + distance, "logDistance");
    }

    // The log file of the day is rewritten, then the Tracks lists and stats are read again.
    private void saveLog() {
        DeviceRegistry.getInstance().saveDayLog(dayLog);
    }

    // Epoch milliseconds of a packed point.
    private static long startTime(DictionaryList points, int index) {
        return (long) (ByteBuffer.wrap(((BinaryData) points.get(index)).bytes).getDouble(20) * 1000);
    }
}
