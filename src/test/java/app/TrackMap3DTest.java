package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.core2.DeviceRegistry;
import app.core2.LiftsConfig;
import app.core2.MainApplication;
import com.google.ar.sceneform.SceneView;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.welriria.activity.TabViewController;
import com.welriria.apis.MapController;
import com.welriria.apis.TrackMap3DFragment;
import com.welriria.app.LocationService;
import com.welriria.app.R;
import java.io.File;
import java.io.FileInputStream;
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
import org.robolectric.annotation.GraphicsMode;
import plist.Dictionary;
import server.StandInServer;

/**
 * The 3D track map of a day log. The day is tracked on My Tracks with GPS fixes through the location manager, and the
 * map is opened as TrackViewController.tappedButtonAt("3d") opens it (the row's "3D" button shows only where ARCore
 * is supported, which this host is not). The bundled terrain image is 256 px square, 10000 px per degree, x from
 * latitude 46.49 at 28 and y up from longitude 7.89 at 228, drawn flipped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
public class TrackMap3DTest {
    private StandInServer server;
    private TabViewController app;
    private TrackMap3DFragment map;
    private long fixTime = System.currentTimeMillis();
    private int fixCount;

    /** Two runs from latitude 46.500 down to 46.496: along longitude 7.90 (image row 128), then 7.91 (row 228). */
    @Before
    public void trackTwoRuns() throws Exception {
        Harness.resetTracking();
        server = Harness.server();
        LiftsConfig.instance = null;
        app = Harness.launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        Harness.openFromMore(app, "My Tracks");
        Harness.tap(shownPage().getView().findViewById(R.id.switchTrack));
        Intent started = shadowOf(app.getApplication()).getNextStartedService();
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        for (double longitude : new double[]{7.90, 7.91})
            for (int step = 0; step <= 4; step++) fix(46.5 - 0.001 * step, longitude, 2000 - 50 * step);
        Harness.tap(shownPage().getView().findViewById(R.id.switchTrack));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    private void fix(double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(5);
        location.setTime(fixTime + 10_000L * fixCount);
        location.setElapsedRealtimeNanos(10_000_000_000L * ++fixCount);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tracked day's log opened in 3D, as the Tracks page's "3D" button opens it. */
    private void openMap() {
        Dictionary log = DeviceRegistry.getInstance().getTodayLog();
        TrackMap3DFragment.mapDirectory = new File(MainApplication.storageDir.getPath(), "glTF");
        TrackMap3DFragment.mapDirectory.mkdirs();
        Fragment fragment = new TrackMap3DFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putBoolean("rotatable", true);
        fragment.getArguments().putString("logName", DeviceRegistry.toLogName(log.get("logDate")));
        app.showFragmentWithTitle(fragment, DeviceRegistry.formatTitle(log));
        Harness.pump(50);
        map = (TrackMap3DFragment) shownPage();
    }

    private Bitmap terrain() throws Exception {
        try (FileInputStream in = new FileInputStream(new File(TrackMap3DFragment.mapDirectory, "TerrainBase.jpg"))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Whether a pixel within 1 px of x, y is off the snow-white base by more than the JPEG's noise. */
    private static boolean painted(Bitmap bitmap, float x, float y) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++) {
                int c = bitmap.getPixel(Math.round(x) + dx, Math.round(y) + dy);
                if (Math.abs(Color.green(c) - 242) + Math.abs(Color.blue(c) - 248) > 60) return true;
            }
        return false;
    }

    private void touch(SceneView view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void theDayLogOpensIn3DWithItsRunsAndLiftsOnTheTerrainAndGesturesMoveTheMap() throws Exception {
        openMap();
        assertEquals(new SimpleDateFormat("EEEE, MMMM d").format(new Date()), app.getSupportActionBar().getTitle().toString());
        // The scene holds the glTF map on its node, the camera stands back from it.
        SceneView view = map.sceneView;
        MapController node = (MapController) view.getScene().getChildren().get(0);
        assertEquals(new File(TrackMap3DFragment.mapDirectory, "3D-Map.gltf"),
                new File(((ModelRenderable) node.getRenderable()).source.getPath()));
        assertEquals(500f, view.getScene().getCamera().getLocalPosition().z, 0f);
        // Both runs (image rows 128 and 228 after the flip) and the gondola line are painted onto the terrain image.
        Bitmap terrain = terrain();
        assertTrue(painted(terrain, 108, 128));
        assertTrue(painted(terrain, 108, 228));
        assertTrue(painted(terrain, 89.5f, 72.5f));

        // A drag tilts and turns the map: 0.1 degree per pixel, tilt held in 0..90.
        double latitude = node.latitude, longitude = node.longitude;
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 130, 150);
        touch(view, MotionEvent.ACTION_UP, 130, 150);
        assertEquals(latitude + 5, node.latitude, 1e-4);
        assertEquals(longitude + 3, node.longitude, 1e-4);
        // Two fingers pinched together zoom out; moved together they pan the map.
        float scale = node.getLocalScale().x;
        touch(view, MotionEvent.ACTION_DOWN, 100, 300);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200, 300);
        touch(view, MotionEvent.ACTION_MOVE, 130, 300, 170, 300);
        assertTrue(node.getLocalScale().x < scale);
        touch(view, MotionEvent.ACTION_MOVE, 130, 320, 170, 320);
        assertEquals(-0.2f, node.panY, 1e-4);
    }

    @Test
    public void runsUncheckedInTheDayDetailAreNotPaintedAndLiftLinesRunFromBaseToTop() throws Exception {
        String day = new SimpleDateFormat("MMM d, yyyy").format(new Date());
        Harness.tap(Harness.row(shownPage(), day + ":  2 runs").findViewById(R.id.more));
        RecyclerView rows = shownPage().getView().findViewById(R.id.recycler_view);
        ((CheckBox) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.onSlope)).performClick();
        app.getSupportFragmentManager().popBackStack();
        Harness.pump(100);
        openMap();

        Bitmap terrain = terrain();
        assertTrue(painted(terrain, 108, 128));
        assertFalse(painted(terrain, 108, 228));
        // The Ridge Chair runs from image point 141.5,131 (base) to 205.5,159 (top) and no further.
        for (float t : new float[]{0.05f, 0.5f, 0.95f}) assertTrue(painted(terrain, 141.5f + 64 * t, 131 + 28 * t));
        for (float t : new float[]{-0.5f, 1.3f}) assertFalse(painted(terrain, 141.5f + 64 * t, 131 + 28 * t));
    }
}
