/*
 * Checks the Lifts page against the server's lift feed: each test starts the server, clears
 * LiftsConfig's cached instance so the lift data is read again, launches the app, selects the
 * second bottom tab and waits until the last lift's status line shows. Assertions read the page's
 * visible texts in layout order, each lift icon's status colour filter, the detail dialog's texts
 * and how many lift-feed requests the server recorded. The h1600dp qualifier gives a tall screen,
 * so every lift row is laid out and row() can find it.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;
import com.welriria.apis.LiftsViewController;
import com.welriria.apis.WebViewController;
import com.welriria.app.R;
import app.core2.LiftsConfig;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.StandInServer;

/** The Lifts page on the stand-in's lift feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class LiftsTest {
    /**
     * Visible texts of the page after the first load, in layout order: group headers, lift names
     * and status lines; the unreachable-server test compares against it to show nothing changed.
     */
    private static final List<String> LIFTS = List.of("Village", "Village Gondola", "Open 8:30-4:30.  10 min wait",
            "Meadow Carpet", "Open 9-4. Beginner area", "Summit", "Summit Express",
            "Open 9-4.  5 min wait. Fresh snow at the top", "Ridge Chair", "On Hold. Wind hold", "Glacier T-Bar",
            "Closed (Hours 10-3)");
    private StandInServer server;
    private TabViewController app;

    @Before
    public void openLifts() throws Exception {
        server = Harness.server();
        // A fresh process: the lift data is read from the bundle again.
        LiftsConfig.instance = null;
        app = Harness.launch().get();
        // Moves the main looper's clock two seconds ahead before the tab switch, as Harness.tap
        // does before a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((BottomNavigationView) app.findViewById(R.id.bottomnav_bar)).setSelectedItemId(1);
        Harness.pump(50);
        // "Closed (Hours 10-3)" is the last lift's line, so its presence means the whole list is
        // bound.
        Harness.pumpUntil(() -> Harness.texts(shownPage().getView()).contains("Closed (Hours 10-3)"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    /**
     * Only laid-out rows are children of the RecyclerView; the tall screen makes every lift one.
     */
    private View row(String name) {
        RecyclerView list = shownPage().getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Harness.texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private ImageView icon(String name) {
        return row(name).findViewById(R.id.iconImageView);
    }

    private long liftFeedRequests() {
        // Counts recorded requests ending in the lift feed's path, so a refresh shows up as
        // exactly one more.
        return server.requests.stream().filter(r -> r.endsWith("alpine/lifts.json")).count();
    }

    @Test
    public void liftsAreListedByGroupWithStatusHoursWaitAndMessageAndATapShowsTheDetail() {
        assertTrue(shownPage() instanceof LiftsViewController);
        // Open lifts show hours and wait, held ones no hours, closed ones the hours in brackets.
        assertEquals(LIFTS, Harness.texts(shownPage().getView()));
        // The lift icon takes the status colour: green open, red closed.
        assertEquals(new PorterDuffColorFilter(0xFF388E3C, PorterDuff.Mode.SRC_ATOP), icon("Summit Express").getColorFilter());
        assertEquals(new PorterDuffColorFilter(0xFFD32F2F, PorterDuff.Mode.SRC_ATOP), icon("Glacier T-Bar").getColorFilter());

        // This lift has no URL, so the tap opens a dialog whose texts alternate label and value
        // after the lift's name.
        row("Summit Express").performClick();
        Harness.pump(50);
        assertEquals(List.of("Summit Express", "Status", "Open", "Hours", "9-4", "Travel Time", "7.0 Minutes",
                "Vertical Rise", "0.4 mi", "Length", "1.6 mi", "Type", "High-Speed Quad", "Capacity", "4 Passengers",
                "Food", "Top", "Ski Patrol", "Yes", "Restrooms", "Top"),
                Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void aLiftWithAUrlOpensItsWebPage() {
        // A lift with a URL opens a web page instead of the detail dialog.
        row("Village Gondola").performClick();
        Harness.pump(50);
        assertTrue(shownPage() instanceof WebViewController);
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        long fetched = liftFeedRequests();
        // The served feed lists only Glacier, with status 1, a 2 min wait and an empty message;
        // its line becomes "Open 10-3.  2 min wait", with the hours kept from the lift data it
        // showed before.
        server.serve("https://feeds.skiapp.example/alpine/lifts.json",
                "{\"lifts\":[{\"masterID\":\"glacier\",\"status\":1,\"waitTime\":\"2 min\",\"liftMessage\":\"\"}]}");
        app.findViewById(R.id.lift_refresh).performClick();
        Harness.pumpUntil(() -> Harness.texts(row("Glacier T-Bar")).contains("Open 10-3.  2 min wait"));
        // Exactly one more feed request, so the refresh fetched once.
        assertEquals(fetched + 1, liftFeedRequests());
        assertEquals(List.of("Glacier T-Bar", "Open 10-3.  2 min wait"), Harness.texts(row("Glacier T-Bar")));
    }

    @Test
    public void whenTheServerIsUnreachableTheLastLiftsStay() {
        // With the server stopped the refresh fails: a toast reports it and the list keeps its
        // earlier texts.
        server.stop();
        app.findViewById(R.id.lift_refresh).performClick();
        Harness.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to update lift status", ShadowToast.getTextOfLatestToast());
        assertEquals(LIFTS, Harness.texts(shownPage().getView()));
    }
}
