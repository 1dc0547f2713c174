/*
 * Robolectric tests of an app start: fetching and caching the resort configuration, reusing the
 * auth token, queuing the location work after a permission grant, and the prompts shown once the
 * first resume is done. Each test gets a fresh local server from Harness in @Before, and @After
 * stops it after closing any activity the test launched. start() relaunches the activity with
 * startupDone cleared and window focus given, then idles the main looper for one second. shown()
 * and shownPage() then read the dialogs and the hosted page from the controller's fragment
 * manager. configRequests() counts the server's recorded configuration requests, so a test can
 * tell a cached reuse from a new fetch.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.ContactActions;
import app.core2.DateParser;
import app.core2.MainApplication;
import app.main.AlertDialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;
import com.welriria.apis.AccessDialogFragment;
import com.welriria.app.R;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * One hour in milliseconds, used to back-date stored dates. For example, 24 * HOUR is
     * 86,400,000 ms, so the date lands on the day before.
     */
    private static final long HOUR = 3_600_000L;
    private StandInServer server;
    /**
     * Set by start() or directly by a test. It stays null when a test never launches, so
     * stopServer closes only what was opened.
     */
    private ActivityController<TabViewController> controller;

    @Before
    public void startServer() throws Exception {
        server = Harness.server();
    }

    @After
    public void stopServer() {
        // Closed, so that the next test's launch is a start that comes to the foreground again.
        if (controller != null) Harness.close(controller);
        server.stop();
    }

    /** A start of the app: its start-up prompts run once, half a second after the first resume. */
    private TabViewController start() {
        // Closing the earlier launch first lets one test call start() twice, as the rate-prompt
        // test does, with each call being its own start.
        if (controller != null) Harness.close(controller);
        // This static flag outlives the closed activity, so it is cleared here to make the coming
        // launch count as a fresh start.
        MainApplication.startupDone = false;
        // On a device the shown window has the focus; the prompts need it.
        controller = Harness.launch().windowFocusChanged(true);
        // One second of main-looper time covers the half-second delay before the prompts, so they
        // are already up when start() returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    /**
     * Returns null when no fragment has this tag; the rate-prompt test uses that to assert the
     * prompt is absent. The cast fails if the tagged fragment is not a DialogFragment.
     */
    private DialogFragment shown(String tag) {
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Fragment shownPage() {
        // The page currently held by the activity's main container.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    private long configRequests() {
        // Counts every recorded request whose text contains the configuration method name over the
        // whole test, so after a launch fetch and a refetch it is 2.
        return server.requests.stream().filter(r -> r.contains("getResortConfig")).count();
    }

    @Test
    public void startFetchesAndKeepsTheResortConfiguration() {
        // Launched without start(), so there is no focus or idling and only the configuration
        // fetch is awaited.
        controller = Harness.launch();
        // Waits until the fetched configuration is saved in preferences; the assertions then check
        // both the in-memory and the stored copies.
        Harness.pumpUntil(() -> AppPrefs.getString("configurationDictionary_1") != null);

        assertTrue(MainApplication.storage.loaded);
        assertEquals("Alpine Resort", MainApplication.storage.getResortName());
        assertEquals("2030-04-30T00:00:00Z", MainApplication.configDictionary.getString("endDate"));
        assertTrue(AppPrefs.getString("configurationDictionary_1").contains("2030-04-30"));
        assertTrue(AppUtils.isSameDay(null, AppPrefs.getDate("configurationValidDate_1")));
    }

    @Test
    public void configurationIsReusedTheSameDayAndFetchedAgainTheNextDay() {
        // With the validity date cleared, the launch sends no configuration request, as the next
        // assertion checks.
        AppPrefs.putDate("configurationValidDate_1", null);
        ActivityController<TabViewController> app = controller = Harness.launch();
        assertEquals(0, configRequests());

        // Back-dated by 24 hours, the validity date falls on the previous day, and pausing then
        // resuming the same activity is enough for exactly one new fetch.
        AppPrefs.putDate("configurationValidDate_1", new Date(System.currentTimeMillis() - 24 * HOUR));
        app.pause().resume();
        Harness.pumpUntil(() -> MainApplication.configDictionary.getString("endDate") != null);
        assertEquals(1, configRequests());
        assertEquals("2030-04-30T00:00:00Z", MainApplication.configDictionary.getString("endDate"));
    }

    @Test
    public void theOldConfigurationStaysWhenTheServerHasNone() {
        ActivityController<TabViewController> app = controller = Harness.launch();
        Harness.pumpUntil(() -> MainApplication.configDictionary.getString("endDate") != null);

        // With the configuration URL removed from the server, the refetch fails, and the earlier
        // dictionary must survive both in memory and in preferences.
        server.remove(Harness.CONFIG_URL);
        AppPrefs.putDate("configurationValidDate_1", new Date(System.currentTimeMillis() - 24 * HOUR));
        app.pause().resume();
        // Waits for both the second request and configCall going back to null, so the failed call
        // has finished before the assertions.
        Harness.pumpUntil(() -> configRequests() == 2 && MainApplication.configCall == null);
        assertEquals(2, configRequests());
        assertEquals("2030-04-30T00:00:00Z", MainApplication.configDictionary.getString("endDate"));
        assertTrue(AppPrefs.getString("configurationDictionary_1").contains("2030-04-30"));
    }

    @Test
    public void theAppAuthTokenIsReusedWithinADay() {
        AppPrefs.putString("appAuthToken", "kept");
        // A token dated 23 hours back is less than a day old, so it is reused without a network
        // call.
        AppPrefs.putString("appAuthTokenDate", DateParser.format(new Date(System.currentTimeMillis() - 23 * HOUR)));
        AtomicBoolean answered = new AtomicBoolean();
        MainApplication.refreshAuthToken(false, (result, error) -> answered.set(true));
        // Checked straight after the call, with no pumping, so on the reuse path the callback must
        // have run synchronously.
        assertTrue(answered.get());
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("/auth")));

        // At 25 hours the token is more than a day old, so a POST to the auth endpoint with the
        // app and user ids replaces it. A null callback is accepted here.
        AppPrefs.putString("appAuthTokenDate", DateParser.format(new Date(System.currentTimeMillis() - 25 * HOUR)));
        MainApplication.refreshAuthToken(false, null);
        Harness.pumpUntil(() -> !"kept".equals(AppPrefs.getString("appAuthToken")));
        assertTrue(server.requests.contains("POST api.skiapp.example/api/v1/auth?app_id=alpine&auth_id=" + MainApplication.userId));
        assertNotEquals("kept", AppPrefs.getString("appAuthToken"));
    }

    @Test
    public void grantingBackgroundLocationQueuesTheHourlyLocationCheck() throws Exception {
        TabViewController app = start();
        // Granted before the result arrives, so the permission state agrees with the result
        // array's 0, which is PackageManager.PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The answer to the background location prompt's request.
        app.onRequestPermissionsResult(5, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[] {0});

        // get() blocks on the future; exactly one enqueued entry must exist under this unique work
        // name.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("foregroundLocation").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void conditionsShowTheOpenLiftsAndTrailsRightAfterTheStart() {
        TabViewController app = start();
        ((BottomNavigationView) app.findViewById(R.id.bottomnav_bar)).setSelectedItemId(2);
        // A short pump lets the selected tab's page attach before its list is read.
        Harness.pump(50);
        RecyclerView rows = shownPage().getView().findViewById(R.id.recycler_view);
        // Scrolling to position 11 brings the trail summary row among the laid-out children whose
        // texts are read.
        rows.scrollToPosition(11);
        // The trail feed's four open trails, two of them groomed.
        Harness.pumpUntil(() -> Harness.texts(rows).contains("4 open, 2 groomed"));
        // The failure message lists every row text found.
        assertTrue(Harness.texts(rows).toString(), Harness.texts(rows).contains("4 open, 2 groomed"));
    }

    @Test
    public void aFreshInstallsVillageMapShowsEveryWinterContact() {
        TabViewController app = start();
        // Waits until the contacts are cached before the map is opened.
        Harness.pumpUntil(() -> ContactActions.getInstance().cachedContacts != null);
        Harness.openFromMore(app, "Village Map");
        // The popup that appears once the map is opened is dismissed before the drawing is read.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        MapTest.drawn(shownPage().getView().findViewById(R.id.imageview));
        // Keeps only recorded draws starting with "text ". The substring from index 5 to the last
        // space drops that five-character prefix and the final space-separated field, leaving the
        // label.
        List<String> callouts = MapTest.drawn(shownPage().getView()).stream().filter(d -> d.startsWith("text "))
                .map(d -> d.substring(5, d.lastIndexOf(' '))).toList();
        // List equality also fixes the order in which the callouts are drawn.
        assertEquals(List.of("Ticket Office", "First Aid", "Ski School", "Summit Restaurant", "Base Lodge Cafe", "Rental Shop"),
                callouts);
    }

    @Test
    public void theRatePromptComesAWeekAfterTheFirstStart() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The season of the calendar: else the start asks to switch seasons first.
        AppPrefs.putString("pref_season", MainApplication.storage.isInSeason() ? "1" : "0");
        // Reloaded after the preference is written, so the season setup follows it before the
        // start.
        MainApplication.storage.loadSeasonConfig();
        start();
        // A week is 7 * 24 * HOUR = 604,800,000 ms; the stored check date must be within a minute
        // of now plus that.
        long week = System.currentTimeMillis() + 7 * 24 * HOUR;
        assertTrue(Math.abs(AppPrefs.getDate("reviewCheckDate").getTime() - week) < 60_000L);
        // The first start only schedules the prompt; it must not show it.
        assertNull(shown("ReviewAlert"));

        // A week later.
        AppPrefs.putDate("reviewCheckDate", new Date(System.currentTimeMillis() - HOUR));
        // The second start finds the check date an hour past, so the rate prompt is shown under
        // the tag ReviewAlert.
        start();
        AlertDialog rate = ((AlertDialogFragment) shown("ReviewAlert")).alertDialog;
        assertTrue(Harness.texts(rate.getWindow().getDecorView()).contains("Rate Alpine Resort?"));
    }

    @Test
    public void theStartAsksForAnEmailAddressAndSendsItToTheResort() {
        start();
        // The e-mail prompt is shown by the start under the tag "dialog".
        AccessDialogFragment dialog = (AccessDialogFragment) shown("dialog");
        assertTrue(Harness.texts(dialog.dialog.getWindow().getDecorView()).contains("Get the resort's news by e-mail"));
        dialog.addressField.setText("skier@example.com");
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server records each posted address body; waiting for the first one means the send
        // has completed.
        Harness.pumpUntil(() -> !server.addresses.isEmpty());
        // The address is sent as a one-field JSON object, and exactly one such body is expected.
        assertEquals(List.of("{\"address\":\"skier@example.com\"}"), server.addresses);
    }
}
