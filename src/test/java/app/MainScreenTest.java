/*
 * Drives the main tab activity under Robolectric against a local test server and checks what the
 * home board, the bottom bar, the More list, the emergency icon and the tab pages show. Each test
 * gets a fresh server and a launched activity from Harness in start, and stopServer tears both
 * down afterwards. Tests act through clicks or selected bar items, then run the main looper with
 * Harness.pump or pumpUntil. Only then do they read the fragment held in view_controller_fragment
 * or the texts under a view.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import app.core2.CamManager;
import app.core2.MainApplication;
import app.main.AlertDialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;
import com.welriria.apis.HomeViewController;
import com.welriria.apis.LiftsViewController;
import com.welriria.apis.WebViewController;
import com.welriria.app.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Per-test state set in start: the server, the activity's controller and the activity it
     * created.
     */
    private StandInServer server;
    private ActivityController<TabViewController> controller;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        // The server is created before the activity, so it is already up when the activity
        // launches.
        server = Harness.server();
        controller = Harness.launch();
        app = controller.get();
        // The device has been up a while: the home board ignores taps within a second of the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void stopServer() {
        // Teardown runs in the reverse of start's order: the activity is closed first, then the
        // server stops.
        Harness.close(controller);
        server.stop();
    }

    /**
     * The fragment now held by the view_controller_fragment container, which tile taps and bar
     * selections replace.
     */
    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    /** The home tile whose title is title: its tap target. */
    private View tile(String title) {
        ViewGroup board = app.findViewById(R.id.scroller);
        // Scans only the board's direct children and takes the first cell whose texts include
        // title. On no match, the error lists every text on the board so the failure shows what
        // was there instead.
        for (int i = 0; i < board.getChildCount(); i++) {
            View cell = board.getChildAt(i);
            if (Harness.texts(cell).contains(title)) return cell.findViewById(R.id.cell_item_button);
        }
        throw new AssertionError("no tile " + title + " in " + Harness.texts(board));
    }

    @Test
    public void startShowsTheHomeTilesAndTheBottomBar() {
        // Home is the page in view right after launch.
        assertTrue(shownPage() instanceof HomeViewController);
        // The resort's notices feed has an active banner notice, shown once the feed has answered.
        Harness.pumpUntil(() -> Harness.texts(app.findViewById(R.id.scroller)).containsAll(List.of("Night Skiing", "38\"")));
        // This is the whole board in order: the banner title and message, then the tiles with
        // their labels and the weather and snow cells. Any change in tile order or content breaks
        // this.
        assertEquals(List.of("Night Skiing", "The Summit Express runs until 9 pm on Fridays and Saturdays. Tap for more information\u2026",
                "Lifts", "Trails", "Summit", "Base", "Village Square", "News", "Weather", "Today", "Temp", "24°F", "New snow", "7\"",
                "Snow", "Base", "38\"", "New snow", "7\""), Harness.texts(app.findViewById(R.id.scroller)));
        BottomNavigationView bar = app.findViewById(R.id.bottomnav_bar);
        List<String> items = new ArrayList<>();
        // Menu titles are read in menu order.
        for (int i = 0; i < bar.getMenu().size(); i++) items.add(bar.getMenu().getItem(i).getTitle().toString());
        assertEquals(List.of("Home", "Lifts", "Conditions", "More"), items);
    }

    @Test
    public void aTileOpensItsPageAndASecondTapWithinASecondDoesNothing() {
        // The Trails tap target is looked up before any tap, while the home board is still the
        // page shown.
        View trails = tile("Trails");
        tile("Lifts").performClick();
        Harness.pump(50);
        assertTrue(shownPage() instanceof LiftsViewController);

        // This tap comes only 50 ms of looper time after the Lifts tap, inside the one-second
        // guard, so the lifts page must stay.
        trails.performClick();
        Harness.pump(50);
        assertTrue(shownPage() instanceof LiftsViewController);
    }

    @Test
    public void aTileWithAUrlOpensTheWebView() {
        // News is a tile with a URL, so it opens a web view page rather than a native one.
        tile("News").performClick();
        Harness.pump(50);
        assertTrue(shownPage() instanceof WebViewController);
    }

    @Test
    public void theEmergencyIconOpensTheEmergencyAlert() {
        ArrayList<View> icons = new ArrayList<>();
        // The whole window is searched by content description, so the icon is found wherever it
        // sits; exactly one view must match.
        app.getWindow().getDecorView().findViewsWithText(icons, "Emergency", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, icons.size());
        icons.get(0).performClick();
        Harness.pump(50);
        // The alert is fetched by its fragment tag, and its alertDialog's window is searched for
        // the four entries.
        AlertDialogFragment alert = (AlertDialogFragment) app.getSupportFragmentManager().findFragmentByTag("EmergencyAlert");
        assertTrue(Harness.texts(alert.alertDialog.getWindow().getDecorView()).containsAll(
                List.of("Ski Patrol", "Call", "Show Latitude, Longitude", "Send Location by SMS")));
    }

    @Test
    public void theCamStripReleasesTheCellsItRebuildsOnACamsUpdate() throws Exception {
        // Waits until the board shows Base, so the count below is taken after the board has been
        // built.
        Harness.pumpUntil(() -> Harness.texts(app.findViewById(R.id.scroller)).contains("Base"));
        // After the CAMS_UPDATED_ACTION broadcast, an unchanged receiver count shows that the
        // rebuilt cells unregistered as many receivers as the new ones registered.
        int before = receivers();
        MainApplication.localBroadcaster.sendBroadcast(new android.content.Intent(CamManager.CAMS_UPDATED_ACTION));
        Harness.pump(50);
        assertEquals(before, receivers());
    }

    /** How many receivers hear the app's local broadcasts. */
    private static int receivers() throws Exception {
        // Reads LocalBroadcastManager's private mReceivers map by reflection; its size is the
        // number of registered receivers.
        java.lang.reflect.Field field = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        return ((java.util.Map<?, ?>) field.get(MainApplication.localBroadcaster)).size();
    }

    @Test
    public void moreListsTheOtherPages() {
        ((BottomNavigationView) app.findViewById(R.id.bottomnav_bar)).setSelectedItemId(-1);
        // Selecting item id -1 is how these tests reach the More list; the pump lets the selection
        // take effect.
        Harness.pump(50);
        ListView list = app.findViewById(R.id.view_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // There are 14 rows, each giving a title and a description, so the rows' texts below hold
        // 28 strings.
        assertEquals(14, list.getAdapter().getCount());
        List<String> rows = new ArrayList<>();
        // Each row view is built by the adapter with no view to reuse, so its texts come straight
        // from the adapter's binding.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.addAll(Harness.texts(list.getAdapter().getView(i, null, list)));
        assertEquals(List.of("Lifts", "Which lifts are running, with hours and wait times", "Trails",
                "Open trails, grooming and difficulty", "Conditions", "Snow report, weather and forecast", "Trail Map",
                "The mountain with lift status and your position", "Village Map", "Shops, restaurants and services in the village", "Web Cams",
                "Live pictures from the mountain", "Events", "What's on at Alpine Resort", "My Tracks",
                "Your ski days, runs and season totals", "Lift Tickets", "Direct-To-Lift tickets on your phone", "Messages",
                "Messages from the resort and the topics you follow", "Contacts", "Phone numbers, opening hours and services",
                "Dining", "Restaurants and cafés with today's hours", "News", "Resort news and announcements", "Links",
                "Tickets, rentals, trail guide and ski patrol"), rows);
    }

    @Test
    public void aBarPageIsTitledWithItsName() {
        ((BottomNavigationView) app.findViewById(R.id.bottomnav_bar)).setSelectedItemId(1);
        // Selecting bar item id 1 shows the lifts page.
        Harness.pump(100);
        assertTrue(shownPage() instanceof LiftsViewController);
        // Once the lift feed has answered the title carries its time: "Lifts – 9:30 AM".
        Harness.pumpUntil(() -> app.getSupportActionBar().getTitle().toString().contains(" – "));
        String title = app.getSupportActionBar().getTitle().toString();
        // The title is passed as the failure message, so a wrong title appears in the report.
        assertTrue(title, title.startsWith("Lifts – "));
    }

    @Test
    public void aPageOpenedOverTheMoreListCoversIt() {
        // Events is opened from the More list; the list stays visible beneath the page.
        Harness.openFromMore(app, "Events");
        ListView list = app.findViewById(R.id.view_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The page lies over the list: it fills the list's area and lets none of it show through.
        View page = shownPage().getView();
        // A nonzero height keeps the size checks from passing on two empty views.
        assertTrue(list.getHeight() > 0);
        assertEquals(list.getWidth(), page.getWidth());
        assertEquals(list.getHeight(), page.getHeight());
        // Equal size is not enough on its own: a page with no background, or a translucent one,
        // would let the list show through.
        assertNotNull("the page is see-through", page.getBackground());
        assertEquals(PixelFormat.OPAQUE, page.getBackground().getOpacity());
    }
}
