package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import androidx.fragment.app.Fragment;
import app.core2.DeviceRegistry;
import app.core2.DriveFileUtils;
import app.core2.LiftsConfig;
import app.core2.MainApplication;
import com.google.ar.sceneform.SceneView;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.welriria.activity.TabViewController;
import com.welriria.apis.MapController;
import com.welriria.apis.TrackMap3DFragment;
import com.welriria.app.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.GregorianCalendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import plist.BinaryData;
import plist.Dictionary;
import plist.DictionaryList;
import server.StandInServer;

/**
 * The 3D track map of a day log. The Tracks page (and its row's "3D" button) comes with the tracking work; here the
 * day log is stored in DeviceRegistry's own format and the map is opened as TrackViewController.tappedButtonAt("3d")
 * opens it. The bundled terrain image is 256 px square, 0.06 px per grid metre from 501000/5203000, drawn flipped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackMap3DTest {
    private StandInServer server;
    private TabViewController app;
    private TrackMap3DFragment map;

    @Before
    public void openMapOfDayLog() throws Exception {
        server = Harness.server();
        LiftsConfig.instance = null;
        app = Harness.launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Two runs along grid northing 5203500 (enabled) and 5206000 (disabled), from easting 501500 to 502500.
        Dictionary log = new Dictionary();
        log.put(new GregorianCalendar(2026, 1, 3).getTime(), "logDate");
        DictionaryList points = new DictionaryList(0);
        DictionaryList runs = new DictionaryList(0);
        for (double northing : new double[]{5203500, 5206000}) {
            Dictionary run = new Dictionary();
            run.put(points.items.size(), "trackStartPoint");
            for (int east = 501500; east <= 502500; east += 250) points.add(point(east, northing));
            run.put(points.items.size() - 1, "trackEndPoint");
            run.put(northing < 5206000, "trackEnabled");
            runs.add(run);
        }
        log.put(runs, "logRuns");
        log.put(points, "logPoints");
        String logName = DeviceRegistry.toLogName(log.get("logDate"));
        try (FileOutputStream out = new FileOutputStream(DriveFileUtils.logFile(logName))) {
            out.write(log.toXml().getBytes(StandardCharsets.UTF_8));
        }

        TrackMap3DFragment.mapDirectory = new File(MainApplication.storageDir.getPath(), "glTF");
        TrackMap3DFragment.mapDirectory.mkdirs();
        Fragment fragment = new TrackMap3DFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putBoolean("rotatable", true);
        fragment.getArguments().putString("logName", logName);
        app.showFragmentWithTitle(fragment, DeviceRegistry.formatTitle(log));
        Harness.pump(50);
        map = (TrackMap3DFragment) app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static BinaryData point(double easting, double northing) {
        return new BinaryData(ByteBuffer.allocate(32).putDouble(easting).putDouble(northing).putFloat(2000)
                .putDouble(1.77e9).putInt(0).array());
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
        assertEquals("Tuesday, February 3", app.getSupportActionBar().getTitle().toString());
        // The scene holds the glTF map on its node, the camera stands back from it.
        SceneView view = map.sceneView;
        MapController node = (MapController) view.getScene().getChildren().get(0);
        assertEquals(new File(TrackMap3DFragment.mapDirectory, "3D-Map.gltf"),
                new File(((ModelRenderable) node.getRenderable()).source.getPath()));
        assertEquals(500f, view.getScene().getCamera().getLocalPosition().z, 0f);
        // The enabled run (image row 40 after the flip) and the gondola line are painted onto the terrain image.
        Bitmap terrain = terrain();
        assertTrue(painted(terrain, 70, 40));
        assertTrue(painted(terrain, 59.5f, 67));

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
    public void disabledRunsAreNotPaintedAndLiftLinesRunFromBaseToTop() throws Exception {
        Bitmap terrain = terrain();
        // The disabled run lies along image row 190.
        assertFalse(painted(terrain, 70, 190));
        // The Ridge Chair runs from image point 118,142 (base) to 184,172 (top) and no further.
        for (float t : new float[]{0.05f, 0.5f, 0.95f}) assertTrue(painted(terrain, 118 + 66 * t, 142 + 30 * t));
        for (float t : new float[]{-0.3f, 1.3f}) assertFalse(painted(terrain, 118 + 66 * t, 142 + 30 * t));
    }
}
