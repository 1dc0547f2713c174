/*
 * Robolectric tests of the Strava link: the authorization redirect, exchanging the code for
 * tokens, posting a day log and polling the upload status. @Before clears the uploader singleton,
 * starts the local server and launches the activity, and @After tears the activity down. The
 * helpers chain together. openAuthorization walks Settings to the Strava page and captures the
 * browser intent. authorize plays the browser: it requests that page without following redirects
 * and returns the Location header. openLink hands the link to the activity as a new intent and
 * resumes it. connect waits for stravaData to be saved. dayLog writes a log file and reads it back
 * through DeviceRegistry, and followUpload advances the clock through the status polls.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.core2.AppPrefs;
import app.core2.DeviceRegistry;
import app.core2.DriveFileUtils;
import app.core2.NetworkCache;
import app.core2.StravaUploader;
import com.welriria.activity.TabViewController;
import com.welriria.apis.BroadcastFragment;
import com.welriria.apis.SettingsFragment;
import com.welriria.apis.TrackDetailController;
import com.welriria.app.R;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import plist.BinaryData;
import plist.ConfigDate;
import plist.Dictionary;
import plist.DictionaryList;
import server.StandInServer;

/**
 * Strava: connecting through the authorization redirect, posting a day log as an activity and following the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class StravaTest {
    private StandInServer server;
    private ActivityController<TabViewController> controller;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        server = Harness.server();
        // The static instance is cleared, so tokens or a pending upload held by an earlier test's
        // uploader do not carry over.
        StravaUploader.instance = null;
        controller = Harness.launch();
        app = controller.get();
    }

    @After
    public void stopServer() {
        // The settings page listens to the preferences, which outlive this test.
        controller.pause().stop().destroy();
        // Stopped after the activity is destroyed, at the end of every test.
        server.stop();
    }

    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    /** Taps the row of the shown settings page whose title is title. */
    private void tapSettingsRow(String title) {
        // The cast assumes a SettingsFragment page is shown; anything else throws
        // ClassCastException.
        RecyclerView list = ((SettingsFragment) shownPage()).getListView();
        // Laid out tall so that rows below a normal screen height are children too and can be
        // matched.
        Harness.layOutTall(list);
        // Only the first row whose texts contain the title is clicked, followed by a 100 ms pump
        // for the next page to appear.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Harness.texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
                Harness.pump(100);
                return;
            }
        }
        // Reached only when no row matched; the message lists the texts that were found.
        throw new AssertionError("no row " + title + " in " + Harness.texts(list));
    }

    /** Settings -> Tracking -> Strava, then the page's button: Strava's authorization page is opened. */
    private Uri openAuthorization() {
        // Opens the settings screen through the activity's options menu item.
        shadowOf(app).clickMenuItem(R.id.menuSettingsScreen);
        Harness.pump(100);
        tapSettingsRow("Tracking");
        tapSettingsRow("Strava");
        BroadcastFragment page = (BroadcastFragment) shownPage();
        // The first text of the page must be the connect prompt, which proves the Strava page and
        // not another one is shown.
        assertTrue(Harness.texts(page.getView()).get(0).startsWith("Connect your Strava account"));
        page.getView().findViewById(R.id.infoDismissButton).performClick();
        // The dismiss button starts an activity whose data is the authorization URL;
        // getNextStartedActivity takes it from the started-activity queue.
        return shadowOf(app).getNextStartedActivity().getData();
    }

    /** The browser: the authorization page answers with a redirect to the app's link. */
    private Uri authorize(Uri page) throws Exception {
        // The app's own client with redirect following turned off, so the 3xx answer itself comes
        // back and its Location header can be read. try-with-resources closes the response.
        try (Response response = NetworkCache.client.newBuilder().followRedirects(false).build()
                .newCall(new Request.Builder().url(page.toString()).build()).execute()) {
            return Uri.parse(response.header("Location"));
        }
    }

    /** The link comes back to the app, which handles it when resumed. */
    private void openLink(Uri link) {
        // The link is set as the activity's new intent, and the pause and resume make the activity
        // handle it; the 300 ms pump lets the token exchange finish.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        controller.pause().resume();
        Harness.pump(300);
    }

    private String alertTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Joins the latest dialog's texts with " | ", or gives "" when none is recorded, for
        // example after ShadowDialog.reset(), so contains() checks are false instead of failing on
        // null.
        return dialog == null ? "" : String.join(" | ", Harness.texts(dialog.getWindow().getDecorView()));
    }

    private void connect() throws Exception {
        openLink(authorize(openAuthorization()));
        // stravaData is written once the tokens have been stored.
        Harness.pumpUntil(() -> AppPrefs.getString("stravaData") != null);
    }

    /** A day log in the format the tracking engine saves: one run over three packed points. */
    private Dictionary dayLog(int points) throws Exception {
        Dictionary log = new Dictionary();
        // A fixed instant, so the log name and activity title are the same on every run.
        Date day = new Date(1707000000000L);
        log.put(new ConfigDate(day), "logDate");
        DictionaryList packed = new DictionaryList(points);
        for (int i = 0; i < points; i++) {
            ByteBuffer buffer = ByteBuffer.allocate(32);
            // Each point packs exactly 32 bytes: latitude double, longitude double, altitude
            // float, time-in-seconds double and an int. For i = 1 this gives latitude 46.499,
            // altitude 2360, time plus 60 s and int 3200.
            buffer.putDouble(46.5 - i * 0.001).putDouble(7.9).putFloat(2400 - i * 40).putDouble(day.getTime() / 1000.0 + i * 60).putInt(i * 3200);
            packed.add(new BinaryData(buffer.array()));
        }
        log.put("logPoints", packed);
        Dictionary run = new Dictionary();
        run.put(0, "trackStartPoint");
        // The one run spans every point; Math.max keeps a one-point log at index 0 and duration 0.
        // With 3 points this gives end point 2 and duration 120 seconds.
        run.put(Math.max(points - 1, 0), "trackEndPoint");
        run.put(true, "trackEnabled");
        run.put(80.0, "trackDrop");
        run.put(200.0, "trackDistance");
        run.put((double) day.getTime(), "trackStartTime");
        run.put(60.0 * Math.max(points - 1, 0), "trackDuration");
        run.put(12.0, "trackMaxSpeed");
        log.put("logRuns", new DictionaryList(run));
        String name = DeviceRegistry.toLogName(log.get("logDate"));
        // Written as XML under the name derived from the log date, then looked up through
        // DeviceRegistry, so the returned dictionary is the one the app itself reads.
        try (FileOutputStream out = new FileOutputStream(DriveFileUtils.logFile(name))) {
            out.write(log.toXml().getBytes(StandardCharsets.UTF_8));
        }
        return DeviceRegistry.getInstance().findDayLog(name);
    }

    /** Polls the upload status every 4 seconds until it ends. */
    private void followUpload() {
        // Four rounds of 4 seconds advance 16 seconds of clock time, and each 300 ms pump lets a
        // poll's answer arrive.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Harness.pump(300);
        }
    }

    private long statusChecks() {
        // Counts status requests for any upload id.
        return server.requests.stream().filter(r -> r.startsWith("GET www.strava.com/api/v3/uploads/")).count();
    }

    @Test
    public void connectingThroughTheRedirectLinkStoresTheTokens() throws Exception {
        connect();
        assertTrue(alertTexts().contains("Connected with Strava"));
        // The uploader's in-memory tokens must match the persisted copy, as the refresh-token
        // check below shows.
        Dictionary tokens = StravaUploader.getInstance().tokenData;
        assertNotNull(tokens.getString("access_token"));
        assertTrue(AppPrefs.getString("stravaData").contains(tokens.getString("refresh_token")));
    }

    @Test
    public void aPostedDayLogIsReportedOnceStravaHasProcessedIt() throws Exception {
        connect();
        // The day's detail, as its My Tracks row opens it: Post to Strava as Activity, then OK to the consent.
        TrackDetailController detail = new TrackDetailController();
        // A three-point log is written first, and the detail page is told its name through the
        // arguments.
        detail.getArguments().putString("logName", DeviceRegistry.toLogName(dayLog(3).get("logDate")));
        app.showFragmentWithTitle(detail, "Feb 3, 2024");
        Harness.pump(100);
        // Laid out tall so the post row is a child that Harness.row can find.
        Harness.layOutTall(detail.getView().findViewById(R.id.recycler_view));
        Harness.tap(Harness.row(detail, "Post to Strava as Activity"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        followUpload();
        assertEquals("Strava Activity Posted", ShadowToast.getTextOfLatestToast());
        // The server keys uploads by the id_str from the post's answer.
        Map<String, String> upload = server.strava.uploads.get(StravaUploader.getInstance().lastPost.getString("id_str"));
        assertEquals("AlpineSki", upload.get("activity_type"));
        assertEquals("Feb 3, 2024 at Alpine Resort", upload.get("name"));
        // The server reports three points for the three-point log.
        assertEquals("3", upload.get("points"));
        // polling ends with the upload: one check while processing, one that finds it ready
        assertEquals(2, statusChecks());
    }

    // --- the token exchange

    @Test
    public void aRedirectWithoutACodeOrWithAUsedCodeReportsTheError() throws Exception {
        // Opening the page first starts an authorization before the error link arrives.
        openAuthorization();
        // A redirect carrying an error and no code must be reported as a failed authorization.
        openLink(Uri.parse("alpineresort://alpine-studio.example?error=access_denied"));
        assertTrue(alertTexts().contains("Strava Connection Error"));
        assertTrue(alertTexts().contains("Cannot authorize with Strava"));

        // A link with a code that the app's own authorization did not ask for is not exchanged.
        ShadowDialog.reset();
        // A real redirect from a new authorization, taken as the base for a link with an altered
        // state.
        Uri foreign = authorize(openAuthorization());
        // Inserting "x" after "state=" changes the state value, so the link must be refused, and
        // the assertion below checks that no token request is sent.
        openLink(Uri.parse(foreign.toString().replace("state=", "state=x")));
        assertTrue(alertTexts().contains("Cannot authorize with Strava"));
        assertTrue(server.requests.stream().noneMatch(r -> r.contains("oauth/token")));

        // A valid link is used twice. The first use exchanges its code, and after the stored
        // tokens are cleared, the second use of the same code gets Bad Request and leaves no
        // tokens.
        Uri link = authorize(openAuthorization());
        openLink(link);
        ShadowDialog.reset();
        StravaUploader.getInstance().tokenData = null;
        openLink(link);
        assertTrue(alertTexts().contains("Strava Error"));
        assertTrue(alertTexts().contains("Bad Request"));
        assertNull(StravaUploader.getInstance().tokenData);
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeThePost() throws Exception {
        connect();
        StravaUploader uploader = StravaUploader.getInstance();
        String refresh = uploader.tokenData.getString("refresh_token");
        // An expires_at of 0 lies in the past in epoch seconds, which forces a refresh before the
        // post.
        uploader.tokenData.put(0, "expires_at");
        uploader.postToStrava(dayLog(3));
        followUpload();
        assertEquals("Strava Activity Posted", ShadowToast.getTextOfLatestToast());
        List<String> requests = server.requests;
        // The refresh request carries the refresh token held before the post.
        assertTrue(requests.stream().anyMatch(r -> r.contains("refresh_token=" + refresh)));
        // The new expiry is in epoch seconds, so it is compared with the current milliseconds
        // divided by 1000.
        assertTrue(uploader.tokenData.getLong("expires_at") > System.currentTimeMillis() / 1000);
        // The pending upload is cleared once it has been posted.
        assertNull(uploader.pendingUpload);
    }

    // --- the upload status

    @Test
    public void anUploadStravaCannotProcessStopsThePollingWithAnError() throws Exception {
        connect();
        ShadowDialog.reset();
        // A one-point log is posted; with it the server's processing of the upload ends in an
        // error.
        StravaUploader.getInstance().postToStrava(dayLog(1));
        followUpload();
        // Polling stops after the check that reports the error, so only two checks are made within
        // the 16 seconds.
        assertEquals(2, statusChecks());
        // No success toast is shown; the error alert is checked next.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(alertTexts().contains("Strava Error"));
    }
}
