/*
 * Robolectric tests of the Trails page, run against the test server's trail feed. Before each
 * test, setup clears the shared device config so the trail data is read again and launches the tab
 * activity. It then taps the Trails tile on the home board and waits until the page title carries
 * the feed's time. The tests compare the page's texts in screen order with the expected list,
 * check row icons, open a trail's detail, filter with the search box, and refresh with the server
 * stopped.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.welriria.activity.TabViewController;
import com.welriria.apis.LiftDetailController;
import com.welriria.apis.TrailViewController;
import com.welriria.app.R;
import app.core2.DeviceConfig;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import server.StandInServer;

/** The Trails page on the stand-in's trail feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TrailsTest {
    /**
     * Expected page texts in screen order: each group heading, then each trail's name followed by
     * its length or its note.
     */
    private static final List<String> TRAILS = List.of("Village", "Meadow Run", "0.4 mi", "Homeward Bound", "2.3 mi",
            "Summit", "Upper Bowl", "1.1 mi", "Ridge Traverse", "0.9 mi", "Hidden Glade", "Tree skiing, experts only");
    private StandInServer server;
    private TabViewController app;

    @Before
    public void openTrails() throws Exception {
        server = Harness.server();
        // A fresh process: the trail data is read from the bundle again.
        DeviceConfig.instance = null;
        app = Harness.launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup board = app.findViewById(R.id.scroller);
        // Taps the button of every home tile whose texts include "Trails".
        for (int i = 0; i < board.getChildCount(); i++) {
            View tile = board.getChildAt(i);
            if (Harness.texts(tile).contains("Trails")) tile.findViewById(R.id.cell_item_button).performClick();
        }
        // The title takes the feed's time once it is in.
        Harness.pumpUntil(() -> String.valueOf(app.getSupportActionBar().getTitle()).startsWith("Trails – "));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    /**
     * Searches only rows the list has laid out; the tall screen set in the test config lets every
     * row be laid out.
     */
    private View row(String name) {
        RecyclerView list = shownPage().getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Harness.texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Depth-first search that returns the first SearchView under the view, or null.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void trailsAreListedByGroupWithIconsAndATapShowsTheDetail() {
        assertTrue(shownPage() instanceof TrailViewController);
        assertEquals(TRAILS, Harness.texts(shownPage().getView()));
        View meadow = row("Meadow Run");
        // Each of these icons must be visible on an open trail's row.
        for (int icon : new int[]{R.id.levelIcon, R.id.groomed, R.id.snow, R.id.night, R.id.status}) {
            assertEquals(View.VISIBLE, meadow.findViewById(icon).getVisibility());
        }
        // A closed trail shows no grooming; a trail without a path can't be opened.
        assertEquals(View.GONE, row("Ridge Traverse").findViewById(R.id.groomed).getVisibility());
        assertFalse(row("Hidden Glade").isEnabled());

        row("Upper Bowl").performClick();
        // Gives the detail page time to load and lay out before its texts are read.
        Harness.pump(300);
        assertTrue(shownPage() instanceof LiftDetailController);
        assertEquals(List.of("Map", "Gradient", "27°", "Difficulty", "Most Difficult", "Elevation", "9,150 ft",
                "Rise/Fall", "2,100 ft", "Distance", "1.1 mi", "Duration", "4.0-6.0 minutes"),
                Harness.texts(shownPage().getView()));
    }

    @Test
    public void searchNarrowsTheListAndAQueryThatMatchesNothingEmptiesIt() {
        app.findViewById(R.id.action_search).performClick();
        // The search box opens in the action bar, so it is looked up from the window's decor view
        // and not from the page.
        SearchView search = searchView(app.getWindow().getDecorView());
        search.setQuery("bowl", false);
        Harness.pump(50);
        // Only the matching trail and its group heading are left; the Village group disappears.
        assertEquals(List.of("Summit", "Upper Bowl", "1.1 mi"), Harness.texts(shownPage().getView()));

        search.setQuery("moguls", false);
        Harness.pump(50);
        assertEquals(List.of(), Harness.texts(shownPage().getView()));
    }

    @Test
    public void whenTheServerIsUnreachableTheLastTrailsStay() {
        // With the server down, a refresh shows a toast and leaves the last loaded list unchanged.
        server.stop();
        app.findViewById(R.id.action_refresh).performClick();
        Harness.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to update trail status", ShadowToast.getTextOfLatestToast());
        assertEquals(TRAILS, Harness.texts(shownPage().getView()));
    }
}
