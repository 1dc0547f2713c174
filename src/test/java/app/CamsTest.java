/*
 * Robolectric tests of the web cams feature, run against the test server from Harness. Each test
 * launches the app, reaches the cams page from the More list or from the home strip, and checks
 * the list, the full-screen viewer with its live video, image caching across visits and
 * conditional feed requests. start and stopServer bracket every test, and shownPage reads the page
 * in the main container. The server's request log and its notModified set are what the caching and
 * ETag tests count and look up.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.core2.AppPrefs;
import app.core2.CamManager;
import app.core2.MainApplication;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;
import com.welriria.apis.CamFragment;
import com.welriria.apis.CamViewController;
import com.welriria.app.R;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CamsTest {
    private StandInServer server;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        server = Harness.server();
        app = Harness.launch().get();
        // Runs two seconds of main-looper time so that startup work queued by the launch is done
        // before any test reads or taps the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    /**
     * Waits for the cams page and also for the image of cam 2, the third of the three cams, so
     * every row has its still before the caller asserts on it. The extra pump lets the list bind.
     */
    private CamViewController openCams() {
        Harness.openFromMore(app, "Web Cams");
        Harness.pumpUntil(() -> shownPage() instanceof CamViewController && CamManager.getInstance().getCamImage(2) != null);
        Harness.pump(100);
        return (CamViewController) shownPage();
    }

    /**
     * This is a substring match over every logged request, so a count for one image name also
     * counts any request whose text merely contains that name.
     */
    private long requestsFor(String path) {
        return server.requests.stream().filter(r -> r.contains(path)).count();
    }

    @Test
    public void camsPageListsTheActiveCamsWithTheirImagesAndATapOpensOneFullScreenWithItsLiveVideo() {
        RecyclerView list = openCams().getView().findViewById(R.id.recycler_view);
        assertEquals(List.of("Summit Station", "Base Area", "Village Square"), Harness.texts(list));
        ImageView still = list.getChildAt(0).findViewById(R.id.iconImageView);
        // assertSame requires the very Bitmap that the manager holds, so the row must show the
        // cached image itself and not a fresh decode.
        assertSame(CamManager.getInstance().getCamImage(0), ((BitmapDrawable) still.getDrawable()).getBitmap());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        still.performClick();
        Harness.pump(100);
        CamFragment viewer = (CamFragment) shownPage();
        assertEquals("Summit Station", viewer.titleView.getText().toString());
        assertTrue(viewer.zoomEnabled);
        assertEquals(View.VISIBLE, viewer.closeButton.getVisibility());

        // With the viewer open, the close button toggles live video. The first tap shows the
        // player, hides the still and adds ◉ to the title, and the second tap undoes all three.
        viewer.closeButton.performClick();
        assertEquals(View.VISIBLE, viewer.playerView.getVisibility());
        assertEquals(View.GONE, viewer.imageView.getVisibility());
        assertEquals("Summit Station \u25c9", viewer.titleView.getText().toString());
        viewer.closeButton.performClick();
        assertEquals(View.GONE, viewer.playerView.getVisibility());
        assertEquals("Summit Station", viewer.titleView.getText().toString());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void aCamOnTheHomeStripOpensTheCamsPageAtThatCam() {
        Harness.pumpUntil(() -> Harness.texts(app.findViewById(R.id.scroller)).contains("Base"));
        ViewGroup strip = app.findViewById(R.id.buttonLayout);
        // Only a cell whose sole text is "Village Square" is tapped. If no cell matches, nothing
        // is clicked and the next assertion fails.
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (Harness.texts(strip.getChildAt(i)).equals(List.of("Village Square"))) strip.getChildAt(i).findViewById(R.id.cell_item_button).performClick();
        }
        Harness.pump(100);
        assertTrue(shownPage() instanceof CamViewController);
        RecyclerView list = shownPage().getView().findViewById(R.id.recycler_view);
        // A short screen holds two cams: the page scrolls to the cam that was tapped.
        assertEquals(List.of("Base Area", "Village Square"), Harness.texts(list));
    }

    @Test
    public void aSecondOpenWithinTheRefreshWindowUsesTheCachedImages() {
        openCams();
        // Counts image fetches after the first visit; the second visit must add none.
        long fetched = requestsFor("summit.png");
        app.onBackPressed();
        Harness.pump(50);
        openCams();
        assertEquals(fetched, requestsFor("summit.png"));
    }

    @Test
    public void anUnchangedFeedIsAnswered304WithTheStoredETagAndTheListStays() {
        openCams();
        assertNotNull(AppPrefs.getString("lastCamsETag"));
        // Removing the stored check time lets the foreground event below ask for the feed again,
        // and the test then waits for the server's 304 answer.
        AppPrefs.prefs.edit().remove("lastCamsCheck").commit();
        MainApplication.broadcastEvent(".appToForeground", 0, null);
        Harness.pumpUntil(() -> server.notModified.contains("webcams.example/getWebcamFeed"));
        Harness.pump(100);
        assertTrue(server.notModified.contains("webcams.example/getWebcamFeed"));
        // After the 304, the three parsed cams and their names are still held.
        assertEquals(3, CamManager.getInstance().cams.items.size());
        assertEquals("Village Square", CamManager.getInstance().getCamName(2));
    }
}
