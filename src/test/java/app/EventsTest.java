/*
 * Drives the Events page in the launched app: each test starts a fresh server and activity, opens
 * Events from the More tab and waits until the feed's "Spring Jam" entry shows. Tests then tap
 * rows and check which page the fragment container holds and what it shows. The first test follows
 * the list into an event's detail and on to its link. The second checks which detail rows an
 * event's fields produce, and that a description alone skips the detail page. shownPage reads the
 * container on every call, so each lookup reflects the latest navigation.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;
import com.welriria.apis.EventViewController;
import com.welriria.apis.EventsSection;
import com.welriria.apis.WebViewController;
import com.welriria.app.R;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Created before the launch so its interceptor is already on the app's HTTP client; stopped
     * after every test.
     */
    private StandInServer server;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        // Order matters: server() empties the stored preferences and configuration and reroutes
        // the client before the activity starts and reads them.
        server = Harness.server();
        app = Harness.launch().get();
        openEvents();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    /** More, then the Events row of its list. */
    private void openEvents() {
        Harness.openFromMore(app, "Events");
        // Waits for the feed to fill the list, not just for a page to exist; pumpUntil gives up
        // after 200 rounds without failing, so a feed that never arrives surfaces in the
        // assertions that follow.
        Harness.pumpUntil(() -> shownPage() != null && Harness.texts(shownPage().getView()).contains("Spring Jam"));
    }

    private void back() {
        // popBackStack is asynchronous; the pump runs the main looper so the previous page is back
        // in the container before the next lookup.
        app.getSupportFragmentManager().popBackStack();
        Harness.pump(100);
    }

    private static String html(View row) {
        // Robolectric's WebView renders nothing, so the row's content is read from the HTML last
        // passed to loadDataWithBaseURL, which the shadow records.
        return shadowOf((WebView) row.findViewById(R.id.content_webView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void eventsListTheFeedBySectionAndAnEventOpensItsDetailAndLink() {
        assertTrue(shownPage() instanceof EventViewController);
        List<String> texts = Harness.texts(shownPage().getView());
        // texts come back in layout order, so comparing indexes checks that a section header comes
        // before its events.
        assertTrue(texts.indexOf("This Week") < texts.indexOf("Torchlight Descent"));
        assertTrue(texts.indexOf("Kids' Race Day") < texts.indexOf("Later This Season"));
        assertTrue(texts.containsAll(List.of("Fri, Jan 8, 6:30 PM", "Sat, Jan 9", "Sat, Mar 20", "Spring Jam")));

        Harness.tap(Harness.row(shownPage(), "Torchlight Descent"));
        assertTrue(shownPage() instanceof EventsSection);
        RecyclerView rows = shownPage().getView().findViewById(R.id.recycler_view);
        // Child 1 is the image row and child 2 the description; the image arrives asynchronously,
        // so the test waits for a BitmapDrawable before reading its width.
        ImageView image = rows.getChildAt(1).findViewById(R.id.iconImageView);
        Harness.pumpUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The image row carries no visible text.
        assertEquals(List.of(), Harness.texts(rows.getChildAt(1)));
        assertTrue(html(rows.getChildAt(2)).contains("Instructors ski down the Glacier run"));

        Harness.tap(Harness.row(shownPage(), "More Information…"));
        assertTrue(shownPage() instanceof WebViewController);
        // The link opens as a web page whose "url" argument is the event's address.
        assertEquals("https://alpine-resort.example/events/torchlight", shownPage().getArguments().getString("url"));
    }

    @Test
    public void anEventShowsOnlyTheRowsItsFieldsFill() {
        // No image: the description and the detail's "More Information…", which opens the detail text.
        Harness.tap(Harness.row(shownPage(), "Kids' Race Day"));
        RecyclerView rows = shownPage().getView().findViewById(R.id.recycler_view);
        // Without an image the detail has three rows, and the description WebView moves up to
        // child 1, where the image row sat in the first test.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertNotNull(rows.getChildAt(1).findViewById(R.id.content_webView));
        assertTrue(html(rows.getChildAt(1)).contains("A giant slalom"));
        Harness.tap(Harness.row(shownPage(), "More Information…"));
        // Here More Information opens the detail text itself, passed as the "string" argument
        // rather than a url.
        assertTrue(shownPage().getArguments().getString("string").contains("Sign up at the ski school desk"));
        // Two pops: from the text page back to the event, then from the event back to the Events
        // list.
        back();
        back();

        // Neither image, link nor detail: the description opens at once as a web page.
        Harness.tap(Harness.row(shownPage(), "Spring Jam"));
        // A description-only event skips the detail list and goes straight to the web page with
        // that text.
        assertTrue(shownPage() instanceof WebViewController);
        assertTrue(shownPage().getArguments().getString("string").contains("Live music on the sun terrace"));
        assertFalse(Harness.texts(shownPage().getView()).contains("More Information…"));
    }
}
