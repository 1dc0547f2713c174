/*
 * Tracks a short day under Robolectric and checks how its My Tracks row opens that day on the
 * maps. trackADay starts tracking from the page's switch, runs the location service the switch
 * asked for by hand, feeds six GPS fixes and stops, leaving a row for today. The tests tap that
 * row's 2D or 3D button and check the map page's arguments and, through reflection, private
 * MapScrollViewController fields. Each test starts from reset tracking state and a cleared
 * LiftsConfig, and the fix counter and start time space the fixes ten seconds apart.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwner;
import app.core2.DeviceRegistry;
import app.core2.LiftsConfig;
import app.core2.MainApplication;
import com.welriria.activity.TabViewController;
import com.welriria.apis.MapScrollViewController;
import com.welriria.apis.TrackMap3DFragment;
import com.welriria.apis.TrackViewController;
import com.welriria.app.LocationService;
import com.welriria.app.R;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import server.StandInServer;

/** A day log tracked from GPS fixes, opened from its row on My Tracks on the 2D map and on the 3D map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class DayLogMapsTest {
    private StandInServer server;
    private TabViewController app;
    private Application context;
    private long fixTime;
    private int fixCount;

    @Before
    public void start() throws Exception {
        // Tracking state and the static LiftsConfig are cleared before launch, so nothing from an
        // earlier test shows up in My Tracks.
        Harness.resetTracking();
        LiftsConfig.instance = null;
        server = Harness.server();
        app = Harness.launch().get();
        context = app.getApplication();
        // The application gets its foreground onStart directly, then the clock moves past the
        // lists' tap guard.
        MainApplication.instance.onStart(ProcessLifecycleOwner.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Base time for the simulated fixes.
        fixTime = System.currentTimeMillis();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Unlike a plain lookup, this first gives a just-tapped page time to attach.
     */
    private Fragment shownPage() {
        Harness.pump(50);
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text, or null.
     */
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

    /** The row of My Tracks that shows text. */
    private View rowOf(String text) {
        View view = find(shownPage().getView(), text);
        // Fails with the page's texts if nothing matches; otherwise the loop climbs to the view
        // whose parent is the RecyclerView, which is the row itself.
        assertNotNull("no " + text + " in " + Harness.texts(shownPage().getView()), view);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private void tap(View view) {
        // Two seconds of looper time keep the click clear of the tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        Harness.pump(100);
    }

    /**
     * Each fix lies 0.0005 degrees further south and ten seconds later than the last: fix 0 is at
     * 46.5 and fixTime, fix 5 at 46.4975 and fixTime plus 50 s; elapsed-realtime nanos grow the
     * same way, starting at 10 s.
     */
    private void fix(double altitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(46.5 - 0.0005 * fixCount);
        location.setLongitude(7.9);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(fixTime + 10_000L * fixCount);
        location.setElapsedRealtimeNanos(10_000_000_000L * (fixCount + 1));
        fixCount++;
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tracks one run from My Tracks and returns its day's row. */
    private View trackADay() {
        Harness.openFromMore(app, "My Tracks");
        assertTrue(shownPage() instanceof TrackViewController);
        tap(shownPage().getView().findViewById(R.id.switchTrack));
        // Robolectric only records started services, so the intent the switch sent is used here to
        // create and start LocationService.
        Intent started = shadowOf(context).getNextStartedService();
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        // Six fixes at 10 m/s, climbing 10 m and then dropping 200 m from 2010 to 1810 m; the row
        // must then show one run.
        for (double altitude : new double[]{2000, 2010, 1950, 1900, 1850, 1810}) fix(altitude, 10);
        tap(shownPage().getView().findViewById(R.id.switchTrack));
        // The row title is today's date in the default locale's MMM d, yyyy form, a colon, two
        // spaces and the run count.
        return rowOf(new SimpleDateFormat("MMM d, yyyy").format(new Date()) + ":  1 run");
    }

    private static Object field(Object owner, String name) throws Exception {
        // The field is looked up on MapScrollViewController whatever owner's class is, so owner
        // must be one.
        java.lang.reflect.Field field = MapScrollViewController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theDayLogsRowOpensItsRunOnThe2DMap() throws Exception {
        View row = trackADay();
        tap(row.findViewById(R.id.new_track_2d));
        MapScrollViewController map = (MapScrollViewController) shownPage();
        assertEquals(MapScrollViewController.VMODE_TRACKS, map.getArguments().getInt("trailMode"));
        // The day's path for the shown map index must be built, and the track bitmap must exist.
        assertNotNull(((android.graphics.Path[]) field(map, "logPaths"))[map.mapIndex()]);
        assertNotNull(field(map, "trackBitmap"));
    }

    @Test
    public void sharingTheDaysTracksKeepsTheMapsZoomAndScroll() throws Exception {
        tap(trackADay().findViewById(R.id.new_track_2d));
        MapScrollViewController map = (MapScrollViewController) shownPage();
        // A copy is compared, not the live matrix; non-identity shows the map was zoomed or
        // scrolled to the day.
        android.graphics.Matrix shown = new android.graphics.Matrix(map.getMapView().getImageMatrix());
        assertFalse(shown.isIdentity());
        shadowOf(app).clickMenuItem(R.id.detail_stats);
        // Sharing starts a chooser, and the matrix afterwards must equal the copy taken before.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(shown, map.getMapView().getImageMatrix());
    }

    @Test
    public void the3DButtonOpensTheDayLogIn3DOnlyWhereARCoreIsSupported() throws Exception {
        // Under Robolectric the check leaves 3D off, so the row's 3D button is gone.
        MainApplication.checkArCore();
        assertFalse(MainApplication.is3dEnabled);
        assertEquals(View.GONE, trackADay().findViewById(R.id.new_track_3d).getVisibility());

        // The static flag is forced on, then My Tracks is reopened so the row is rebuilt with its
        // 3D button.
        MainApplication.is3dEnabled = true;
        app.onBackPressed();
        Harness.openFromMore(app, "My Tracks");
        View row = rowOf(new SimpleDateFormat("MMM d, yyyy").format(new Date()) + ":  1 run");
        tap(row.findViewById(R.id.new_track_3d));
        assertTrue(shownPage() instanceof TrackMap3DFragment);
        // The 3D page gets the log name derived from today's log date.
        assertEquals(DeviceRegistry.toLogName(DeviceRegistry.getInstance().getTodayLog().get("logDate")),
                shownPage().getArguments().getString("logName"));
    }
}
