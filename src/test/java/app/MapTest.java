/*
 * Tests the map pages for what MapView draws, how layer switches and tag buttons filter it, how
 * taps pick lifts and callouts, and how location fixes place the marker or raise the off-map
 * alert. start clears the AppContext, LiftsConfig and DeviceConfig singletons, launches the
 * activity and waits until both feeds have answered. drawn records canvas calls as strings, so
 * assertions compare labels with colours, path bounds with paint colours, and tile rectangles.
 * Pages are opened through the More list, and the layer panel a first visit shows is dismissed
 * where it would be in the way.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import app.core2.AppContext;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.ContactActions;
import android.widget.Button;
import com.welriria.apis.VillageScrollViewController;
import plist.ConfigNumber;
import plist.DictionaryList;
import app.core2.DeviceConfig;
import app.core2.LiftsConfig;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;
import com.welriria.apis.ContactDetailController;
import com.welriria.apis.MapScrollViewController;
import plist.Dictionary;
import com.welriria.app.LocationService;
import com.welriria.app.R;
import com.welriria.core.MapView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    // The contacts feed's answer: places on the village map (map 0) with their season and category tags.
    static final String CONTACTS = "{\"contactGroups\":[{\"section\":\"Village\",\"list\":["
            + "{\"name\":\"Bergstube\",\"rect\":\"{200, 200}\",\"map\":0,\"tags\":[\"winter\",\"summer\",\"restaurants\"]},"
            + "{\"name\":\"Ski Shop\",\"rect\":\"{300, 320}\",\"map\":0,\"tags\":[\"winter\",\"shops\"]},"
            + "{\"name\":\"Bike Hut\",\"rect\":\"{100, 300}\",\"map\":0,\"tags\":[\"summer\",\"shops\"]}]}]}";
    /**
     * Colours the lift labels are checked against: index 1 of LiftsConfig.statusColors for the
     * labels "5" and "min", index 0 for "X".
     */
    private static final int GREEN = LiftsConfig.statusColors[1], RED = LiftsConfig.statusColors[0];

    private StandInServer server;
    private ActivityController<TabViewController> controller;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        // A fresh process: no tracking engine or lift and trail data from an earlier test.
        Field engine = AppContext.class.getDeclaredField("instance");
        // setAccessible is needed because instance is not public; the static field is set with a
        // null target.
        engine.setAccessible(true);
        engine.set(null, null);
        // The lift and trail singletons are reset as well, so the wait below sees data loaded
        // during this test.
        LiftsConfig.instance = null;
        DeviceConfig.instance = null;
        server = Harness.server();
        controller = Harness.launch();
        app = controller.get();
        controller.windowFocusChanged(true);
        // Two seconds of looper time pass, as in MainScreenTest, so the home board's tap guard has
        // lapsed before any navigation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The resort's lift and trail feeds answer.
        Harness.pumpUntil(() -> LiftsConfig.getInstance().lastUpdated != null && DeviceConfig.getInstance().lastStatusTime > 0);
    }

    @After
    public void stopServer() {
        // Only the server is stopped here; the activity is not closed.
        server.stop();
    }

    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    /** Opens a page from the More list, as a user does. */
    private Fragment open(String title) {
        ((BottomNavigationView) app.findViewById(R.id.bottomnav_bar)).setSelectedItemId(-1);
        Harness.pump(50);
        ListView list = app.findViewById(R.id.view_list);
        // Selecting item -1 showed the More list. The row whose texts include title is clicked,
        // with its index as both position and id, and 200 ms of looper time lets the page appear.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Harness.texts(list.getAdapter().getView(i, null, list)).contains(title)) {
                list.performItemClick(null, i, i);
                Harness.pump(200);
                return shownPage();
            }
        }
        throw new AssertionError("no page " + title);
    }

    private MapView mapView() {
        // Looked up afresh on each call, so it always reflects the page shown at that moment.
        return shownPage().getView().findViewById(R.id.imageview);
    }

    /** What the map draws: "text <label> <colour>", "path <bounds> <colour>", "tile <bounds>", "marker". */
    static List<String> drawn(View view) {
        List<String> out = new ArrayList<>();
        // Draws the view onto a bitmap-backed Canvas whose overrides record calls instead of
        // drawing them. Every drawText and drawTextRun overload logs the characters with the paint
        // colour. drawPath logs the path's bounds, the RectF drawBitmap logs a tile's destination,
        // and the float-position drawBitmap logs "marker". Canvas calls without an override draw
        // onto the bitmap as usual.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Colours are written with Integer.toHexString, so opaque red logs as ffff0000 and
                // a colour of zero logs as 0.
                out.add("text " + text + " " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                // computeBounds with exact set to true gives the tight bounds, which toShortString
                // prints as [left,top][right,bottom].
                path.computeBounds(bounds, true);
                out.add("path " + bounds.toShortString() + " " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                // Tiles are told apart only by destination; for example, the top-left quarter of
                // the 512 px map logs "tile [0.0,0.0][256.0,256.0]".
                out.add("tile " + dst.toShortString());
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                out.add("text " + new String(text, index, count) + " " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                out.add("text " + text.subSequence(start, end) + " " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int cs, int ce, float x, float y, boolean rtl, Paint paint) {
                out.add("text " + text.subSequence(start, end) + " " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int cs, int cc, float x, float y, boolean rtl, Paint paint) {
                out.add("text " + new String(text, index, count) + " " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // Any bitmap drawn at a float position counts as the location marker in these
                // tests.
                out.add("marker");
            }
        });
        return out;
    }

    private static String label(String text, int colour) {
        // Builds the same string drawn logs for that text in that colour, so the two can be
        // compared with contains.
        return "text " + text + " " + Integer.toHexString(colour);
    }

    @Test
    public void theMapPageShowsTheBundledMapWithLiftLabelsInStatusColours() {
        assertTrue(open("Trail Map") instanceof MapScrollViewController);
        Harness.pump(300);
        assertEquals("Trail Map", app.getSupportActionBar().getTitle());
        // The bottom bar names Trail Map and Summit, the other map a fix later switches to.
        assertEquals(List.of("Trail Map", "Summit"), Harness.texts(shownPage().getView().findViewById(R.id.bottombar)));
        // The bundled map image is 512 px wide, the scale that centre() relies on.
        assertEquals(512, mapView().getDrawable().getIntrinsicWidth());
        // A first draw followed by 300 ms of looper time, so the second draw includes tiles that
        // were not ready at the first.
        drawn(mapView());
        Harness.pump(300);
        List<String> drawn = drawn(mapView());
        assertTrue(drawn.contains("tile [0.0,0.0][256.0,256.0]"));
        assertTrue(drawn.contains("tile [256.0,256.0][512.0,512.0]"));
        assertTrue(drawn.contains(label("5", GREEN)));
        assertTrue(drawn.contains(label("min", GREEN)));
        assertTrue(drawn.contains(label("X", RED)));
    }

    private static SwitchCompat toggle(PopupWindow panel, int id) {
        // Looks up one switch in the layer panel's content by its id.
        return panel.getContentView().findViewById(id);
    }

    @Test
    public void theLayerSwitchesHideAndShowTrailsAndLiftsAndAreRemembered() {
        open("Trail Map");
        // The first visit of the day shows the panel by itself.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        // Lifts start switched on. After the lifts click and the closed click, the lift labels and
        // the closed-trail path are gone while the groomed path remains.
        assertTrue(toggle(panel, R.id.lifts).isChecked());
        toggle(panel, R.id.lifts).performClick();
        toggle(panel, R.id.closed).performClick();
        List<String> drawn = drawn(mapView());
        assertFalse(drawn.contains(label("X", RED)));
        assertFalse(drawn.contains(label("5", GREEN)));
        // The groomed path is identified by its bounds [83,453]–[114,489] and by the colour of
        // DeviceConfig.groomedPaint.
        assertTrue(drawn.contains("path [83.0,453.0][114.0,489.0] " + Integer.toHexString(DeviceConfig.groomedPaint.getColor())));
        assertFalse(drawn.contains("path [283.0,194.0][411.0,250.0] " + Integer.toHexString(DeviceConfig.closedPaint.getColor())));
        toggle(panel, R.id.groomed).performClick();
        // With groomed switched off as well, no path of any kind is drawn.
        assertFalse(drawn(mapView()).stream().anyMatch(d -> d.startsWith("path")));
        toggle(panel, R.id.lifts).performClick();
        // Turning lifts back on restores the labels but not the trails.
        assertTrue(drawn(mapView()).contains(label("X", RED)));
        panel.dismiss();

        // A later visit keeps the choices; a long press on the map brings the panel back.
        open("Trail Map");
        drawn = drawn(mapView());
        assertTrue(drawn.containsAll(List.of(label("5", GREEN), label("min", GREEN), label("X", RED))));
        assertFalse(drawn.stream().anyMatch(d -> d.startsWith("path")));
        // performLongClick returns true when the long press is handled, here by showing the panel
        // again with the kept switch states.
        assertTrue(mapView().performLongClick());
        panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertFalse(toggle(panel, R.id.groomed).isChecked());
        assertFalse(toggle(panel, R.id.closed).isChecked());
        assertTrue(toggle(panel, R.id.lifts).isChecked());
    }

    /** A tap at the map image point (x, y). */
    private void tap(float x, float y) {
        // Converts image coordinates to view coordinates, so taps can name map points whatever the
        // zoom and scroll.
        PointF at = mapView().imageToViewPoint(x, y);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make one tap; the following second of
        // looper time lets delayed tap handling run.
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aTapOnALiftLineOpensItsDetail() {
        open("Trail Map");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        // The image point (342, 150) lies on the Summit Express line.
        tap(342, 150);
        DialogFragment detail = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("LiftDetailAlert");
        assertNotNull(detail);
        assertTrue(Harness.texts(detail.getDialog().getWindow().getDecorView()).contains("Summit Express"));
        detail.dismiss();
        // The tap also hid the bars; a tap away from the lines brings them back.
        tap(20, 20);

        // Near the gondola's top station, 1 px off the gondola's line and 16 px from the Summit Express: the nearer wins.
        tap(235, 294);
        detail = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("LiftDetailAlert");
        // A new LiftDetailAlert naming Village Gondola shows that the tap went to the nearer line.
        assertTrue(Harness.texts(detail.getDialog().getWindow().getDecorView()).contains("Village Gondola"));
    }

    @Test
    public void aTapOnALiftLineListedFromTopToBaseOpensItsDetail() {
        // Reverses the summit lift's coordinate list in place so its line runs from top to base.
        // The same tap must still find it, so hit-testing does not depend on point order.
        for (Dictionary lift : LiftsConfig.getInstance().lifts.items)
            if ("summit".equals(lift.getString("masterID"))) java.util.Collections.reverse(lift.getList("coordinates").items);
        open("Trail Map");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        tap(342, 150);
        DialogFragment detail = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("LiftDetailAlert");
        assertTrue(Harness.texts(detail.getDialog().getWindow().getDecorView()).contains("Summit Express"));
    }

    /** Show my location (menu), the location service starts, and the device reports a fix. */
    private void fix(double latitude, double longitude) {
        // The detail_info menu item turns on my location. If that started a service, the service
        // is built and given a start command so its location requests are made.
        shadowOf(app).clickMenuItem(R.id.detail_info);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        // A GPS fix with 10 m accuracy, stamped with the current wall-clock time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // The service asks for a fix at most every half second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The elapsed-realtime stamp is set after the wait, so the fix carries the clock time at
        // which it is delivered.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation on the shadow of the app's LocationManager hands the fix to its
        // registered listeners.
        shadowOf(AppContext.getInstance().locationManager).simulateLocation(location);
        Harness.pump(100);
    }

    /** The map point at the centre of the map view. */
    private PointF centre() {
        // getScrollPosition gives the view centre as fractions of the image. Multiplied by the 512
        // px width and rounded, it becomes a map point; for example, (0.5, 0.5) becomes (256,
        // 256).
        PointF at = mapView().getScrollPosition();
        return new PointF(Math.round(at.x * 512), Math.round(at.y * 512));
    }

    @Test
    public void aFixInTheResortShowsYouAreHereAndAFixOutsideTheOffMapAlert() {
        // Fine location permission is granted first, so showing my location can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open("Trail Map");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        assertFalse(drawn(mapView()).contains("marker"));
        // The fix (46.50, 7.90) falls at the map's centre, (256, 256), and is drawn as a marker.
        fix(46.50, 7.90);
        assertTrue(drawn(mapView()).contains("marker"));
        assertEquals(new PointF(256, 256), centre());

        // The fix (47.0, 8.0) lies outside the maps, so the BoundsAlert appears with the fix
        // printed to five decimals.
        fix(47.0, 8.0);
        DialogFragment alert = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("BoundsAlert");
        List<String> texts = Harness.texts(alert.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("You Are Not on the Map"));
        assertTrue(texts.contains("Latitude: 47.00000\nLongitude: 8.00000"));
    }

    @Test
    public void theOffMapAlertsMapButtonSearchesTheFixInAnyLanguage() {
        // Under a German default locale, decimals would normally print with commas; the search URL
        // must still use dots and six decimals.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open("Trail Map");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        fix(47.0, 8.0);
        DialogFragment alert = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("BoundsAlert");
        ((androidx.appcompat.app.AlertDialog) alert.getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.pump(50);
        assertEquals("https://www.google.com/maps/search/?api=1&query=47.000000,8.000000", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFixGoesToTheMapWhoseGridOrTransformHoldsIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open("Trail Map");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        // Between the trail map's grid points: interpolated from the four around it.
        fix(46.4995, 7.8985);
        assertEquals(new PointF(226, 266), centre());
        // North of the grid, on the summit map, through its transform (turned by its north rotation).
        fix(46.52, 7.9005);
        // The first fix north of the grid switches the page to the Summit map. The same fix is
        // then given again, and it is placed on the map now shown.
        assertEquals("Summit", app.getSupportActionBar().getTitle());
        fix(46.52, 7.9005);
        assertEquals(new PointF(266, 256), centre());
        assertTrue(drawn(mapView()).contains("marker"));
    }

    /** The village contacts as the contacts feed left them (its cached answer) beside the bundled directory's keys. */
    private static void contacts() {
        // Saves the feed's answer as ContactsRoot.plist, then clears ContactActions.instance so
        // getInstance reads it again.
        AppUtils.savePlist("ContactsRoot.plist", AppUtils.parse(CONTACTS));
        ContactActions.instance = null;
        // A "keys" entry lists name and rect, the fields the callouts use.
        ContactActions.getInstance().masterDictionary.put(new DictionaryList(new ConfigNumber("name"), new ConfigNumber("rect")), "keys");
    }

    /** The callout titles the village map shows. */
    private List<String> callouts() {
        drawn(mapView());
        // The map is drawn once and then the whole page, which holds the callouts. Only text
        // entries are kept, with "text " and the trailing colour cut off, so "text Ski Shop
        // <colour>" becomes "Ski Shop"; lastIndexOf keeps names with spaces whole.
        return drawn(shownPage().getView()).stream().filter(d -> d.startsWith("text ")).map(d -> d.substring(5, d.lastIndexOf(' '))).toList();
    }

    private void choose(PopupWindow panel, String tag) {
        // Clicks every tag button whose label equals tag, taking the button ids from
        // VillageScrollViewController.getButtonIds.
        for (int id : VillageScrollViewController.getButtonIds()) {
            Button button = panel.getContentView().findViewById(id);
            if (button.getText().toString().equals(tag)) button.performClick();
        }
    }

    @Test
    public void theVillageMapShowsTheContactsAsCalloutsThatTheTagButtonsFilter() {
        contacts();
        open("Village Map");
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The panel's first text is skipped; the next four are the tag buttons.
        assertEquals(List.of("All", "None", "Restaurants", "Shops"), Harness.texts(panel.getContentView()).subList(1, 5));
        choose(panel, "All");
        // Bike Hut, the only contact without the winter tag, is not shown under any choice.
        assertEquals(List.of("Bergstube", "Ski Shop"), callouts());
        choose(panel, "Shops");
        assertEquals(List.of("Ski Shop"), callouts());
        choose(panel, "None");
        assertEquals(List.of(), callouts());
        choose(panel, "Restaurants");
        // Restaurants is the last choice before leaving, so the next visit shows only Bergstube.
        panel.dismiss();

        // The choice is kept for the next visit.
        open("Village Map");
        assertEquals(List.of("Bergstube"), callouts());
    }

    @Test
    public void aTapOnACalloutOpensTheContact() {
        contacts();
        // Storing All in showContactsTag makes the page open with every callout, so the panel can
        // be dismissed without choosing.
        AppPrefs.putString("showContactsTag", "All");
        open("Village Map");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        // The page is drawn first so there are callouts for the tap to hit.
        callouts();
        // The image point (300, 315) is 5 px above Ski Shop's point (300, 320), close enough to
        // hit it.
        tap(300, 315);
        assertTrue(shownPage() instanceof ContactDetailController);
        assertTrue(Harness.texts(shownPage().getView()).contains("Ski Shop"));
    }

    @Test
    public void aTrailsMapOpensTheMapWithThatTrailDrawn() {
        // The first trail run is the one shown under the title Meadow.
        Dictionary meadow = DeviceConfig.getInstance().trailRuns.getDictionary(0);
        // What the Trails page's row does for a trail with a path (TrailViewController.pushMap).
        app.showFragmentWithTitle(MapScrollViewController.newInstance(meadow, MapScrollViewController.VMODE_TRAILS), "Meadow");
        Harness.pump(200);
        assertTrue(shownPage() instanceof MapScrollViewController);
        // The trail is drawn as two paths with the same bounds, one in colour ffff00ff and one in
        // colour 0.
        assertEquals(List.of("path [83.0,453.0][114.0,489.0] ffff00ff", "path [83.0,453.0][114.0,489.0] 0"),
                drawn(mapView()).stream().filter(d -> d.startsWith("path")).toList());
    }
}
