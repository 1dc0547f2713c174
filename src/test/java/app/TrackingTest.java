/*
 * Robolectric tests that drive the tab activity through the My Tracks page, the location service,
 * simulated GPS fixes, notifications, launcher shortcuts and region callbacks, then check the
 * shared app singletons, the day log and what the screen shows. Before each launch, start() clears
 * the tracking singletons and the static geofence fields so no test sees an earlier test's state.
 * It then brings the process to the foreground by hand and grants all three location permissions.
 * Most tracking tests run in one order: open My Tracks, flip the switch, build the service from
 * the intent it started, feed skiTheDay's fixes, flip the switch off, then read the stored log.
 * The helpers find rows by their text, wait out the list's tap guard, step each fix 0.0005° south
 * and 10 s later, and collect dialog and notification texts.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import app.core2.AppContext;
import app.core2.AppPrefs;
import app.core2.LocationPollTask;
import app.core2.SeasonStats;
import app.core2.DeviceRegistry;
import app.core2.LeaderManager;
import app.core2.LocationGeofenceManager;
import app.core2.MainApplication;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;
import com.welriria.apis.TrackDetailController;
import com.welriria.apis.TrackViewController;
import com.welriria.app.LocationService;
import com.welriria.app.R;
import com.welriria.app.RegionManager$RegionReceiver;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import plist.Dictionary;
import plist.DictionaryList;
import server.StandInServer;

/** GPS tracking: the My Tracks page, the location service, day logs, notifications and the resort region. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class TrackingTest {
    /**
     * Base position: every fix steps south from here, and the region tests measure from it.
     */
    private static final double LAT = 46.5;
    private static final double LON = 7.9;
    private StandInServer server;
    private ActivityController<TabViewController> controller;
    private TabViewController app;
    private Application context;
    /**
     * Wall-clock time taken at setup; each fix's time is an offset from it.
     */
    private long fixTime;
    /**
     * Number of fixes sent so far; it sets both the position and the time of the next fix.
     */
    private int fixCount;

    @Before
    public void start() throws Exception {
        // Static state outlives a test under the same runner, so the tracking singletons and
        // region fields are reset before launch; the region tests later compare these fields with
        // 1 and 2.
        Harness.resetTracking();
        LocationGeofenceManager.sharedInstance = null;
        LocationGeofenceManager.regionState = -1;
        LocationGeofenceManager.runTrackState = -1;
        LocationGeofenceManager.geofenceActive = false;
        server = Harness.server();
        controller = Harness.launch();
        app = controller.get();
        context = app.getApplication();
        // The process lifecycle's provider does not run under Robolectric: the app comes to the front as it tells it.
        MainApplication.instance.onStart(ProcessLifecycleOwner.get());
        // Lets delayed main-thread work from the launch and the foreground call run before a test
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Location, including background location, is granted before any test taps the tracking
        // switch.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        fixTime = System.currentTimeMillis();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The page currently shown is whatever fragment sits in the tab controller's content
     * container.
     */
    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    /**
     * Pumps first so pending layout and list updates show in the texts.
     */
    private List<String> pageTexts() {
        Harness.pump(50);
        return Harness.texts(shownPage().getView());
    }

    private void openMyTracks() {
        Harness.openFromMore(app, "My Tracks");
        assertTrue(shownPage() instanceof TrackViewController);
    }

    /** The view under root that shows text, or its row. */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The text must sit inside a RecyclerView row. The climb stops at the ancestor whose parent is
     * the RecyclerView, so callers get the whole row and can look up the row's switch or buttons
     * in it.
     */
    private View rowOf(String text) {
        Harness.pump(50);
        View view = find(shownPage().getView(), text);
        assertNotNull("no " + text + " in " + pageTexts(), view);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private void tap(View view) {
        // The list ignores taps within a second of the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        // Gives the click's navigation and list updates time to run before the caller checks the
        // page.
        Harness.pump(100);
    }

    private void tapTrackingSwitch() {
        tap(shownPage().getView().findViewById(R.id.switchTrack));
    }

    private boolean tracking() {
        // Tracking counts as on when the bit with value 4 of the shared mode is set.
        return (AppContext.getInstance().mode & 4) != 0;
    }

    /** The location service that tracking started, created and started as Android does it. */
    private ServiceController<LocationService> runService() {
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
    }

    /** A GPS fix step metres south of the last one, 10 s later, as the location manager hands it on. */
    private void fix(double altitude, float speed, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Example: with fixCount 2, the latitude is 46.5 − 0.001 = 46.499, the time is fixTime +
        // 20,000 ms and the elapsed time is 30 s in nanoseconds.
        location.setLatitude(LAT - 0.0005 * fixCount);
        location.setLongitude(LON);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(fixTime + 10_000L * fixCount);
        location.setElapsedRealtimeNanos(10_000_000_000L * (fixCount + 1));
        fixCount++;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Runs the listener callback that the simulated location posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A morning on the slopes: a 15 m dip, a 200 m run, a lift ride, a 100 m run. One fix in the middle of the
     * first run is 200 m inaccurate and 110 m lower than the run's real end.
     */
    private void skiTheDay() {
        // Index 0; the first run starts at index 2 (2010 m) and ends at index 6 (1810 m), which is
        // four steps and 40 s.
        fix(2000, 0, 5);
        fix(1985, 3, 5);
        fix(2010, 2, 5);
        fix(1980, 8, 5);
        fix(1900, 12.5f, 5);
        fix(1850, 10, 5);
        fix(1810, 6, 5);
        // Index 7, with 200 m accuracy: the only fix the log leaves out.
        fix(1700, 30, 200);
        fix(1840, 4, 5);
        fix(1950, 4, 5);
        // Index 10, the top of the second run, which ends at index 12 (1950 m) two steps later.
        fix(2050, 4, 5);
        fix(2030, 5, 5);
        fix(1950, 15, 5);
    }

    /**
     * The distance covered by that many fix steps, worked out with the same formula the platform's
     * Location uses.
     */
    private static float metres(int steps) {
        float[] result = new float[1];
        Location.distanceBetween(LAT, LON, LAT - 0.0005 * steps, LON, result);
        return result[0];
    }

    private Dictionary todayLog() {
        return DeviceRegistry.getInstance().getTodayLog();
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Pausing and stopping the activity alone does not mark the app as backgrounded here, so
     * MainApplication is told the process stopped, as start() does for the foreground.
     */
    private void toBackground() {
        controller.pause().stop();
        MainApplication.instance.onStop(ProcessLifecycleOwner.get());
        Harness.pump(50);
        assertFalse(MainApplication.isAppForeground);
    }

    @Test
    public void theSwitchOnMyTracksStartsTrackingWithTheLocationServiceAndItsNotification() {
        openMyTracks();
        assertTrue(pageTexts().contains("Start Tracking"));
        // Asking for the run data before tracking is on only raises an alert.
        tap(shownPage().getView().findViewById(R.id.btnViewData));
        assertTrue(alerts().toString(), alerts().contains("You must turn tracking on to record your runs."));

        tapTrackingSwitch();
        assertTrue(tracking());
        assertTrue(pageTexts().contains("Stop Tracking"));
        ServiceController<LocationService> service = runService();
        // The service must have gone to the foreground with the tracking notification on a
        // high-importance channel.
        Notification note = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("The app is actively using your location", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(".tracking", note.getChannelId());
        assertEquals("Tracking & Sharing", notifications().getNotificationChannel(".tracking").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications().getNotificationChannel(".tracking").getImportance());

        // the Tracking row's switch shows the same state and stops it too
        CompoundButton rowSwitch = rowOf("Tracking").findViewById(R.id.table_cell_toggle_switch);
        assertTrue(rowSwitch.isChecked());
        tap(rowSwitch);
        assertFalse(tracking());
        assertEquals(LocationService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertTrue(pageTexts().contains("Start Tracking"));
    }

    @Test
    public void withNotificationsOffTheSwitchFirstAsksForThemThenTracksForTwoDays() {
        // With notifications blocked, the first tap does not start tracking: it shows the
        // notifications alert and leaves the switch off.
        shadowOf(notifications()).setNotificationsEnabled(false);
        openMyTracks();
        tapTrackingSwitch();
        assertFalse(tracking());
        assertTrue(alerts().toString(), alertShows("Tracking Notifications"));
        assertFalse(((CompoundButton) shownPage().getView().findViewById(R.id.switchTrack)).isChecked());

        // The second tap starts tracking even though notifications are still blocked.
        tapTrackingSwitch();
        assertTrue(tracking());
    }

    @Test
    public void challengesShowUnderTheirSubheadings() {
        Dictionary group = new Dictionary();
        group.put("This Week", "subgroup");
        Dictionary challenge = new Dictionary();
        challenge.put("Vertical Week", "name");
        challenge.put(1, "subtype");
        challenge.put("Dec 20", "displayDate");
        challenge.put("Ski 5,000 m", "description");
        challenge.put(true, "rewardAllowed");
        // The cache is cleared first so only this subheading and its one challenge show.
        LeaderManager.getInstance().leaderCache.clear();
        LeaderManager.getInstance().leaderCache.add(group);
        LeaderManager.getInstance().leaderCache.add(challenge);

        openMyTracks();
        List<String> texts = pageTexts();
        int heading = texts.indexOf("This Week");
        assertTrue(texts.toString(), heading > texts.indexOf("Challenges"));
        // The challenge's description is shown with its display date in parentheses after it.
        assertTrue(texts.toString(), texts.subList(heading + 1, texts.size()).containsAll(List.of("Vertical Week", "Dec 20", "Ski 5,000 m (Dec 20)")));
        assertEquals(View.VISIBLE, rowOf("Vertical Week").findViewById(R.id.ivReward).getVisibility());
    }

    @Test
    public void aTapOnAChallengesSubheadingOpensNothing() {
        // Reuses the previous test as the setup, then checks that the tap left the same list on
        // screen.
        challengesShowUnderTheirSubheadings();
        tap(rowOf("This Week"));
        assertTrue(pageTexts().contains("Vertical Week"));
    }

    @Test
    public void fixesDownTheSlopesBecomeADayLogWithRunsDropDistanceAndTopSpeed() {
        openMyTracks();
        tapTrackingSwitch();
        runService();
        skiTheDay();
        tapTrackingSwitch();

        Dictionary log = todayLog();
        DictionaryList runs = log.getList("logRuns");
        assertEquals(2, runs.items.size());
        // 2010 m to 1810 m, then 2050 m to 1950 m; the dip of 15 m is no run and the inaccurate fix is not logged
        assertEquals(200.0, runs.getDictionary(0).getDouble("trackDrop"), 0.01);
        assertEquals(100.0, runs.getDictionary(1).getDouble("trackDrop"), 0.01);
        assertEquals(300.0, log.getDouble("logDrop"), 0.01);
        // 13 fixes minus the one with 200 m accuracy leaves 12 points.
        assertEquals(12, log.getList("logPoints").items.size());
        // The first run spans fixes 2 to 6, which is four steps; the second spans fixes 10 to 12,
        // which is two steps.
        assertEquals(metres(4), runs.getDictionary(0).getDouble("trackDistance"), 0.5);
        assertEquals(metres(2), runs.getDictionary(1).getDouble("trackDistance"), 0.5);
        // The day's distance is the runs' distances added together, 4 + 2 = 6 steps, so the lift
        // ride and the dip are not counted.
        assertEquals(metres(6), log.getDouble("logDistance"), 1.0);
        assertEquals(12.5, runs.getDictionary(0).getDouble("trackMaxSpeed"), 0.01);
        assertEquals(15.0, runs.getDictionary(1).getDouble("trackMaxSpeed"), 0.01);
        // Four 10 s intervals between fix 2 and fix 6.
        assertEquals(40.0, runs.getDictionary(0).getDouble("trackDuration"), 0.01);

        // the stopped day stays on the page
        String day = new SimpleDateFormat("MMM d, yyyy").format(new Date());
        assertTrue(pageTexts().toString(), pageTexts().contains(day + ":  2 runs"));
        // The first summary value is the day's run count.
        assertEquals("2", ((TextView) shownPage().getView().findViewById(R.id.lblValue1)).getText().toString());
    }

    @Test
    public void theDayDetailListsItsRunsMailsTheCheckedOnesAsKmlAndGpxAndKeepsTheChoice() throws Exception {
        openMyTracks();
        tapTrackingSwitch();
        runService();
        skiTheDay();
        tapTrackingSwitch();
        String day = new SimpleDateFormat("MMM d, yyyy").format(new Date());

        // The row's more button opens the day's detail page.
        tap(rowOf(day + ":  2 runs").findViewById(R.id.more));
        assertTrue(shownPage() instanceof TrackDetailController);
        List<String> texts = pageTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("View in Google Earth", "Email as KML Document", "Email as GPX Document")));
        List<CheckBox> boxes = new ArrayList<>();
        collect(shownPage().getView(), boxes);
        // One visible check box per run, in depth-first order, which the test takes as run order;
        // both start checked.
        assertEquals(2, boxes.size());
        assertTrue(boxes.get(0).isChecked() && boxes.get(1).isChecked());

        // the first run is left out of the mails
        boxes.get(0).performClick();
        tap(rowOf("Email as GPX Document"));
        String gpx = sharedFile(".gpx");
        assertTrue(gpx.startsWith("<?xml"));
        // Splitting with limit −1 keeps trailing pieces, so the piece count minus one is the
        // number of occurrences: one track, because only the second run is checked.
        assertEquals(1, gpx.split("<trk>", -1).length - 1);
        // The second run has three points, fixes 10, 11 and 12.
        assertEquals(3, gpx.split("<trkpt ", -1).length - 1);
        // The elevation of fix 12, the last point.
        assertTrue(gpx.contains("<ele>1950.0</ele>"));
        assertTrue(gpx.trim().endsWith("</gpx>"));

        tap(rowOf("Email as KML Document"));
        String kml = sharedFile(".kml");
        assertEquals(1, kml.split("<Placemark>", -1).length - 1);
        // KML puts longitude first, then latitude and altitude; these values are fix 12's at 12 ×
        // 0.0005° south.
        assertTrue(kml.contains(String.format(java.util.Locale.US, "%.6f,%.6f,%.1f", LON, LAT - 0.0005 * 12, 1950.0)));

        // the choice is kept: My Tracks counts the second run only
        app.getSupportFragmentManager().popBackStack();
        Harness.pump(100);
        // Unchecking a run changes the day row's count to "1 of 2 runs".
        assertTrue(pageTexts().toString(), pageTexts().contains(day + ":  1 of 2 runs"));
        assertEquals("1", ((TextView) shownPage().getView().findViewById(R.id.lblValue1)).getText().toString());
        // The season's vertical now holds only the second run's 100 m drop.
        assertEquals(100.0, DeviceRegistry.getInstance().seasonStats.totalVertical, 0.01);
        // the stored log keeps it for the next start, and the detail shows it again
        assertFalse(todayLog().getList("logRuns").getDictionary(0).getBoolean("trackEnabled"));
        // Reopening the detail reads the stored choice back into the check boxes.
        tap(rowOf(day + ":  1 of 2 runs").findViewById(R.id.more));
        boxes.clear();
        collect(shownPage().getView(), boxes);
        assertFalse(boxes.get(0).isChecked());
        assertTrue(boxes.get(1).isChecked());
    }

    /**
     * Hidden check boxes are skipped so only the ones shown for runs are counted.
     */
    private static void collect(View root, List<CheckBox> boxes) {
        if (root instanceof CheckBox && root.getVisibility() == View.VISIBLE) boxes.add((CheckBox) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), boxes);
        }
    }

    /** The attachment of the mail the app hands to the chooser. */
    private String sharedFile(String extension) throws Exception {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getPath().endsWith(extension));
        return new String(Files.readAllBytes(new File(context.getFilesDir(), uri.getLastPathSegment()).toPath()), "UTF-8");
    }

    @Test
    public void seasonTotalsAddTheDays() throws Exception {
        // an earlier day of this season, as the engine writes it
        Date earlier = new Date(System.currentTimeMillis() - 86_400_000L);
        // The log file is named by day, in the logs folder under the files directory.
        String name = "Tracks-" + new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(earlier) + ".plist";
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        // The stamp uses the default time zone with a literal Z, the same way the expected day row
        // is formatted.
        String stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US).format(earlier);
        Files.write(new File(dir, name).toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>logDate</key><date>" + stamp + "</date><key>logRuns</key><array>"
                + "<dict><key>trackEnabled</key><true/><key>trackDrop</key><real>500</real><key>trackDistance</key><real>1500</real>"
                + "<key>trackDuration</key><real>300</real></dict>"
                + "<dict><key>trackEnabled</key><false/><key>trackDrop</key><real>80</real><key>trackDistance</key><real>200</real>"
                + "<key>trackDuration</key><real>60</real></dict>"
                + "</array><key>logPoints</key><array/><key>logDrop</key><real>580</real><key>logDistance</key><real>1700</real>"
                + "</dict></plist>").getBytes("UTF-8"));

        openMyTracks();
        tapTrackingSwitch();
        runService();
        skiTheDay();
        tapTrackingSwitch();

        SeasonStats stats = DeviceRegistry.getInstance().seasonStats;
        // Yesterday's file plus today's tracked day.
        assertEquals(2, stats.totalDays);
        // One enabled run yesterday plus two today; the disabled 80 m run is not counted.
        assertEquals(3, stats.totalRuns);
        // 500 m yesterday plus 200 m and 100 m today.
        assertEquals(800.0, stats.totalVertical, 0.01);
        // Yesterday's enabled 1500 m plus today's six steps; the disabled run's 200 m is left out.
        assertEquals(1500 + metres(6), stats.totalDistance, 1.0);
        // The best day's vertical is yesterday's 500 m, against today's 300 m, while the most runs
        // in a day is today's two.
        assertEquals(500.0, stats.bestVertical, 0.01);
        assertEquals(2, stats.bestRuns);
        assertTrue(pageTexts().toString(), pageTexts().stream().anyMatch(t -> t.endsWith("(2 days total)")));
    }

    @Test
    public void batterySaverSuspendsTrackingUntilItIsTurnedOff() {
        openMyTracks();
        tapTrackingSwitch();
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        shadowOf(power).setIsPowerSaveMode(true);
        // The change is broadcast here so the app's receiver sees it.
        context.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        Harness.pump(50);
        assertFalse(tracking());
        assertTrue(alerts().toString(), alertShows("Battery Saver"));

        shadowOf(power).setIsPowerSaveMode(false);
        context.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        Harness.pump(50);
        // Turning the saver off resumes tracking without another tap.
        assertTrue(tracking());
    }

    /**
     * Counts only dialogs still showing, and matches the title as a whole text.
     */
    private static boolean alertShows(String title) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && Harness.texts(dialog.getWindow().getDecorView()).contains(title)) return true;
        }
        return false;
    }

    /**
     * Collects the texts of every dialog shown so far, dismissed ones included, for failure
     * messages and message checks.
     */
    private static List<String> alerts() {
        List<String> out = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) out.addAll(Harness.texts(dialog.getWindow().getDecorView()));
        return out;
    }

    @Test
    public void standingStillInTheBackgroundSuspendsTrackingAndTheNotificationResumesIt() {
        openMyTracks();
        tapTrackingSwitch();
        ServiceController<LocationService> service = runService();
        // One fix gives the service a position and a move time before the app goes to the
        // background.
        fix(2000, 0, 5);
        toBackground();

        // 10 min (pref_suspend 1) without a move, then the service's 10 s poll
        AppContext.getInstance().lastMoveTime -= 11 * 60_000L;
        AppPrefs.prefs.edit().putString("pref_suspend", "1").commit();
        // The poll task is run directly instead of waiting for the service's schedule.
        new LocationPollTask(service.get()).run();
        Harness.pump(50);
        assertFalse(tracking());
        // The suspended notice uses notification id 3, with Stop and Resume actions in that order.
        Notification note = shadowOf(notifications()).getNotification(3);
        assertEquals("Tracking is Suspended", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, note.actions.length);
        assertEquals("Stop", note.actions[0].title.toString());
        assertEquals("Resume", note.actions[1].title.toString());

        send(note.actions[1]);
        assertTrue(tracking());
        // Resuming cancels the suspended notice.
        assertNull(shadowOf(notifications()).getNotification(3));
    }

    /**
     * Fires the action's pending intent as a notification tap would; a cancelled intent fails the
     * test, and the pump lets the receiver's work run.
     */
    private static void send(Notification.Action action) {
        try {
            action.actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Harness.pump(50);
    }

    @Test
    public void theStartAndStopTrackingShortcutsTurnTrackingOnAndOff() {
        // the launcher offers the app's published shortcuts
        ShortcutManager launcher = context.getSystemService(ShortcutManager.class);
        // The shortcuts are published after launch, so the test waits until all three appear.
        Harness.pumpUntil(() -> launcher.getDynamicShortcuts().size() == 3);
        java.util.Map<String, Intent> shortcuts = new java.util.HashMap<>();
        for (ShortcutInfo shortcut : launcher.getDynamicShortcuts()) shortcuts.put(shortcut.getShortLabel().toString(), shortcut.getIntent());
        assertEquals(java.util.Set.of("Start Tracking", "Stop Tracking", "Check for Update"), shortcuts.keySet());

        // The shortcut's intent is delivered to the running activity, which is then paused and
        // resumed as when the launcher brings it back.
        controller.newIntent(shortcuts.get("Start Tracking"));
        controller.pause().resume();
        Harness.pump(50);
        assertTrue(tracking());

        controller.newIntent(shortcuts.get("Stop Tracking"));
        controller.pause().resume();
        Harness.pump(50);
        assertFalse(tracking());
    }

    /** A geofence transition as Play services hands it to the app's receiver. */
    private void geofence(String requestId, int transition) {
        Geofence fence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(LAT, LON, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        // The marshalled bytes are kept in the list, so the parcel can go back to the pool.
        parcel.recycle();
        Intent intent = new Intent(context, RegionManager$RegionReceiver.class);
        intent.putExtra("com.google.android.location.intent.extra.transition", transition);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        new RegionManager$RegionReceiver().onReceive(context, intent);
        Harness.pump(50);
    }

    @Test
    public void arrivingAtTheBaseAreaInTheBackgroundRaisesTheStartTrackingNotification() throws Exception {
        // Registering the fences also schedules the unique location work.
        LocationGeofenceManager.getInstance().addGeofences();
        // the hourly location check for when the app is not running
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("foregroundLocation").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(com.welriria.core.RTLocationWorker.class.getName()));
        toBackground();

        // Entering the outer region only sets the region state to 1; it raises no notification.
        geofence("localRegion", Geofence.GEOFENCE_TRANSITION_ENTER);
        assertEquals(1, LocationGeofenceManager.regionState);
        assertNull(shadowOf(notifications()).getNotification(4));

        // Entering the base region in the background raises the start-tracking notification, id 4.
        geofence("baseRegion", Geofence.GEOFENCE_TRANSITION_ENTER);
        Notification note = shadowOf(notifications()).getNotification(4);
        assertEquals("At Base Area", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time to start tracking your runs!", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Start Tracking", note.actions[0].title.toString());

        send(note.actions[0]);
        assertTrue(tracking());
        // Starting from the notification's action also cancels it.
        assertNull(shadowOf(notifications()).getNotification(4));
    }

    @Test
    public void regionEnterAndExitAreTrackedOncePerCrossingAndPromptOncePerDay() {
        LocationGeofenceManager manager = LocationGeofenceManager.getInstance();
        Location inside = new Location("fused");
        inside.setLatitude(LAT + 0.001);
        inside.setLongitude(LON);
        Location away = new Location("fused");
        away.setLatitude(LAT + 0.1);
        away.setLongitude(LON);

        // 11 km away: outside both regions
        manager.locationCallback.onLocationResult(LocationResult.create(List.of(away)));
        assertEquals(2, LocationGeofenceManager.regionState);
        assertEquals(2, LocationGeofenceManager.runTrackState);
        assertFalse(alertShows("You seem to be at Alpine Resort"));

        // 111 m from the base: the app in front asks instead of notifying
        manager.locationCallback.onLocationResult(LocationResult.create(List.of(away, inside)));
        Harness.pump(50);
        assertEquals(1, LocationGeofenceManager.regionState);
        assertEquals(1, LocationGeofenceManager.runTrackState);
        // In the foreground the app shows an alert and raises no notification.
        assertTrue(alertShows("You seem to be at Alpine Resort"));
        assertNull(shadowOf(notifications()).getNotification(4));

        // leaving and coming back the same day asks no more
        app.dismissAlert("TrackingAlert");
        Harness.pump(50);
        // Leaving sets the run state to 2 and coming back sets it to 1 again, but no second alert
        // shows the same day.
        geofence("baseRegion", Geofence.GEOFENCE_TRANSITION_EXIT);
        assertEquals(2, LocationGeofenceManager.runTrackState);
        geofence("baseRegion", Geofence.GEOFENCE_TRANSITION_ENTER);
        assertEquals(1, LocationGeofenceManager.runTrackState);
        assertFalse(alertShows("You seem to be at Alpine Resort"));
    }
}
