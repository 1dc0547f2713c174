/*
 * Exercises the start-up prompts of the tab screen under Robolectric, using a local server from
 * Harness and values preset in AppPrefs and the app's storage. Each test seeds preference dates,
 * versions or served configuration JSON, then calls start() to simulate a fresh process start. It
 * then looks up the dialog fragment under its tag and reads its laid-out texts, or clicks its
 * buttons. Tests that restart call start() again. This keeps at most one activity controller
 * alive, and the later start sees the preference dates written by the earlier one.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.MainApplication;
import app.main.AlertDialogFragment;
import com.welriria.activity.TabViewController;
import com.welriria.apis.AccessDialogFragment;
import com.welriria.apis.OnboardingFragment;
import com.welriria.app.R;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import plist.ConfigDate;
import plist.Dictionary;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Format for the configuration's update block. The first %d is the app version and the second
     * the minimum OS version, so String.format(UPDATE, 2, 26) gives appVersionAndroid 2 and
     * minOSVersionAndroid 26, with an empty headline and message.
     */
    private static final String UPDATE = "\"updateConfig\":{\"appVersionAndroid\":%d,\"minOSVersionAndroid\":%d,"
            + "\"headline\":\"\",\"message\":\"\"}";
    private StandInServer server;
    private ActivityController<TabViewController> controller;

    @Before
    public void startServer() throws Exception {
        server = Harness.server();
    }

    @After
    public void stop() {
        // Only tests that called start() have a controller, so the null check keeps teardown from
        // failing for the others.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /** A start of the app in a new process: the start-up prompts run once, half a second after the first resume. */
    private TabViewController start() {
        // Destroying the previous activity first keeps a single live screen, so shown() looks only
        // at the newest one.
        if (controller != null) controller.pause().stop().destroy();
        // Clearing the flag lets the prompts run again in the same JVM, as they would in a new
        // process.
        MainApplication.startupDone = false;
        // On a device the shown window has the focus; the prompts need it.
        controller = Harness.launch().windowFocusChanged(true);
        // Waits for the configuration request to finish so that prompts depending on served values
        // see them.
        Harness.pumpUntil(() -> MainApplication.configCall == null);
        // One second of main-looper time covers the half-second delay before the prompts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    /**
     * Returns null when no fragment carries the tag; tests use that to assert that nothing was
     * shown.
     */
    private DialogFragment shown(String tag) {
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The texts of the shown onboarding dialog, laid out as on a phone. */
    private List<String> pageTexts(OnboardingFragment page) {
        View view = page.getView();
        // An exact 1080 × 1920 measure and layout gives the dialog's views real sizes before their
        // texts are collected.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return Harness.texts(view);
    }

    /**
     * Allows one minute of slack because the app stamps dates with its own clock moments before
     * the test reads the time. For example, a stored date 14 days plus 2 seconds ahead still
     * passes.
     */
    private static void assertAbout(long expected, Date date) {
        assertTrue(date + " is not about " + new Date(expected), Math.abs(date.getTime() - expected) < 60_000L);
    }

    @Test
    public void theFirstStartShowsTheTourAndALaterStartDoesNot() {
        // Without a stored version number the start counts as the very first one.
        AppPrefs.remove("versionNumber");
        start();
        OnboardingFragment tour = (OnboardingFragment) shown("obvc");
        List<String> texts = pageTexts(tour);
        assertTrue(texts.toString(), texts.containsAll(List.of("Welcome to Alpine Resort", "Skip Tour")));
        // the resort offers Strava: its page stays in the tour
        assertEquals(4, tour.pages.items.size());
        // Closing the tour is what stores the current version number, which suppresses the tour on
        // the next start.
        tour.doneButton.performClick();
        Harness.pump(50);
        assertNull(shown("obvc"));
        assertEquals(MainApplication.versionNumber, AppPrefs.getIntPref("versionNumber"));

        start();
        assertNull(shown("obvc"));
        // The help menu's tutorial shows the tour again.
        shadowOf(controller.get()).clickMenuItem(R.id.helpTutorial);
        assertEquals(4, ((OnboardingFragment) shown("obvc")).pages.items.size());
    }

    @Test
    public void aNewVersionShowsOnlyThePagesNewerThanTheLastShownSet() {
        // A stored version one below the current one plus a pages date at the epoch make every
        // page newer than the last shown set.
        AppPrefs.putInt(MainApplication.versionNumber - 1, "versionNumber");
        AppPrefs.putDate("pagesDate", new Date(0));
        start();
        OnboardingFragment update = (OnboardingFragment) shown("obvc");
        assertTrue(pageTexts(update).containsAll(List.of("What's New", "Done")));
        // Showing the pages moves the stored date forward, so the same pages are not shown again.
        assertTrue(AppPrefs.getDate("pagesDate").getTime() > 0);
        update.doneButton.performClick();
        Harness.pump(50);

        // The version is older again, but the pages date is now recent, so there are no newer
        // pages and nothing is shown.
        AppPrefs.putInt(MainApplication.versionNumber - 1, "versionNumber");
        start();
        assertNull(shown("obvc"));
    }

    @Test
    public void aConfigurationWithANewerAppVersionShowsTheUpdatePage() {
        // Serves an app version of 2 with update enabled; the test expects 2 to count as newer
        // than the built app.
        server.serve(Harness.CONFIG_URL, "{\"enableUpdate\":true," + String.format(UPDATE, 2, 26) + "}");
        start();
        // A pause and resume after the configuration has arrived triggers the update check on
        // resume.
        controller.pause().resume();
        Harness.pump(50);
        OnboardingFragment update = (OnboardingFragment) shown("obvc");
        assertTrue(pageTexts(update).containsAll(List.of("Update Alpine Resort to the Latest Version", "Update…")));

        update.doneButton.performClick();
        Harness.pump(50);
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        // The done button of the update page opens the app's store listing, identified by the
        // store app's package.
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void theUpdateGateNeedsANewerVersionAndEnableUpdateAndSendsAnOldSystemToItsUpdate() {
        // An app version of 1 does not count as newer, so no update page appears.
        server.serve(Harness.CONFIG_URL, "{\"enableUpdate\":true," + String.format(UPDATE, 1, 26) + "}");
        start();
        controller.pause().resume();
        assertNull(shown("obvc"));

        server.serve(Harness.CONFIG_URL, "{\"enableUpdate\":false," + String.format(UPDATE, 2, 26) + "}");
        // Dropping the stored validity date makes the next start fetch the newly served
        // configuration rather than keep the earlier one.
        AppPrefs.remove("configurationValidDate_1");
        start();
        controller.pause().resume();
        assertNull(shown("obvc"));

        // A minimum OS version of 99 is above the emulated SDK level. Together with
        // requireOSUpdateIfNeeded, it produces the system update page.
        server.serve(Harness.CONFIG_URL, "{\"enableUpdate\":true,\"requireOSUpdateIfNeeded\":true,"
                + String.format(UPDATE, 2, 99) + "}");
        AppPrefs.remove("configurationValidDate_1");
        start();
        controller.pause().resume();
        OnboardingFragment os = (OnboardingFragment) shown("obvc");
        assertTrue(pageTexts(os).contains("Alpine Resort Needs To Be Updated"));
        // The system update page hides its done button, so the user cannot dismiss it.
        assertEquals(View.GONE, os.doneButton.getVisibility());
    }

    @Test
    public void anEndedSeasonWithoutAMessageShowsTheUnavailablePageWithItsDefaultText() {
        // An app version of 0 keeps the update page out of the way of the season check.
        server.serve(Harness.CONFIG_URL, "{\"updateConfig\":{\"appVersionAndroid\":0}}");
        start();
        // Setting the end date to the epoch puts the season's end in the past.
        MainApplication.storage.settings.put(new ConfigDate(new Date(0)), "endDate");
        controller.pause().resume();
        Harness.pump(50);
        List<String> texts = pageTexts((OnboardingFragment) shown("obvc"));
        assertTrue(texts.toString(), texts.contains("Alpine Resort Is Temporarily Unavailable"));
        // The served configuration carries no message, so the page falls back to its built-in
        // text.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("An update for the new season will soon be available.")));
    }

    @Test
    public void withoutNotificationPermissionThePromptAppearsOnceAndAgainAfterItsWait() {
        // A notification status of -1 marks notifications as not allowed.
        AppPrefs.putInt(-1, "notificationStatus");
        // A check date one day in the past makes the notification prompt due.
        AppPrefs.putDate("notificationCheckDate", new Date(System.currentTimeMillis() - DAY));
        TabViewController app = start();
        OnboardingFragment prompt = (OnboardingFragment) shown("obvc");
        assertTrue(pageTexts(prompt).containsAll(List.of("Receive Notifications", "Continue…", "Not Now")));
        // Showing the prompt moves its next check 14 days ahead.
        assertAbout(System.currentTimeMillis() + 14 * DAY, AppPrefs.getDate("notificationCheckDate"));
        prompt.doneButton.performClick();
        Harness.pump(50);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        // Reports the permission request as denied: -1 is PackageManager.PERMISSION_DENIED.
        app.onRequestPermissionsResult(4, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {-1});

        // The check date is still 14 days out, so this start shows nothing.
        start();
        assertNull(shown("obvc"));

        // Making the prompt due again shows the second form, which sends the user to the system
        // settings.
        AppPrefs.putDate("notificationCheckDate", new Date(System.currentTimeMillis() - DAY));
        start();
        prompt = (OnboardingFragment) shown("obvc");
        assertTrue(pageTexts(prompt).containsAll(List.of("Notifications Are Off", "Settings…")));
    }

    @Test
    public void thePromptsComeOneAStartInTheirOrderEachWithItsNextDate() {
        // Both season starts on one day: the calendar is always in winter.
        server.serve(Harness.CONFIG_URL, "{\"winterSeasonStart\":\"2025-11-01T00:00:00Z\","
                + "\"summerSeasonStart\":\"2025-11-01T00:00:00Z\"," + String.format(UPDATE, 0, 26) + "}");
        // Season "1" differs from the calendar's winter season, so the season question becomes a
        // candidate.
        AppPrefs.putString("pref_season", "1");
        MainApplication.storage.loadSeasonConfig();
        // Each prompt's check date is set to one day ago below, so every prompt is due at once and
        // only their order decides which appears.
        AppPrefs.putInt(-1, "notificationStatus");
        long past = System.currentTimeMillis() - DAY;
        for (String key : List.of("notificationCheckDate", "backGroundLocCheckDate", "seasonCheckDate", "reviewCheckDate")) {
            AppPrefs.putDate(key, new Date(past));
        }

        // The first start shows only the notification prompt. The unset version check date shows
        // that the chain stopped before reaching the version check.
        start();
        assertEquals("allowNotificationsFirst", ((OnboardingFragment) shown("obvc")).pageKey);
        assertNull(AppPrefs.getDate("versionCheckDate"));

        // With the notification prompt now waiting, this start shows no dialog but sets the
        // version check to 4 hours ahead (4 × 3,600,000 ms).
        start();
        assertNull(shown("obvc"));
        assertAbout(System.currentTimeMillis() + 4 * 3_600_000L, AppPrefs.getDate("versionCheckDate"));

        // Notifications allowed: the background location page waits two more days, the season question comes first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        // Granting the permission turns the stored status from -1 to 0.
        assertEquals(0, AppPrefs.getIntPref("notificationStatus"));
        assertAbout(System.currentTimeMillis() + 2 * DAY, AppPrefs.getDate("backGroundLocCheckDate"));
        AlertDialog season = ((AlertDialogFragment) shown("SeasonAlert")).alertDialog;
        assertAbout(System.currentTimeMillis() + 7 * DAY, AppPrefs.getDate("seasonCheckDate"));
        // Declining the season switch leaves the season at "1" for the following starts.
        season.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.pump(50);

        // Making the background location page due again lets it appear on the next start.
        AppPrefs.putDate("backGroundLocCheckDate", new Date(past));
        start();
        // The page is shown under its own key and pushes its next check 10 days out.
        assertEquals("seekInUse", ((OnboardingFragment) shown("obvc")).pageKey);
        assertAbout(System.currentTimeMillis() + 10 * DAY, AppPrefs.getDate("backGroundLocCheckDate"));

        // Back in the season of the calendar (a new start), the app asks for a review.
        controller.pause().stop().destroy();
        controller = null;
        // Season "0" matches the calendar's winter, so there is no season question and the review
        // prompt is reached.
        AppPrefs.putString("pref_season", "0");
        MainApplication.storage.loadSeasonConfig();
        start();
        assertNull(shown("SeasonAlert"));
        assertNotNull(shown("ReviewAlert"));
        assertAbout(System.currentTimeMillis() + 7 * DAY, AppPrefs.getDate("reviewCheckDate"));
    }

    /**
     * Stores an address collection dictionary in the given access mode, with a fixed access key.
     * The dictionary posts to the test server's collection address. start() then returns the
     * dialog that the start-up prompt opens under the tag "dialog".
     */
    private AccessDialogFragment collectAddresses(String mode) {
        Dictionary collection = (Dictionary) AppUtils.parse("{\"message\":\"Get the resort's news by e-mail\","
                + "\"accessMode\":\"" + mode + "\",\"accessKey\":\"ALPINE24\",\"placeholder\":\"you@example.com\","
                + "\"logoImage\":\"ic_logo\",\"url\":\"https://" + StandInServer.ADDRESS_COLLECTION + "\"}");
        MainApplication.storage.settings.put(collection, "addressCollectionDictionary");
        start();
        return (AccessDialogFragment) shown("dialog");
    }

    /**
     * Returns true only when the positive button closed the dialog; a refused entry leaves it
     * open.
     */
    private boolean send(AccessDialogFragment dialog, String text) {
        dialog.addressField.setText(text);
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.pump(50);
        return !dialog.dialog.isShowing();
    }

    @Test
    public void theEmailDialogPostsTheAddressAndRefusesAnEmptyOrMalformedOne() {
        AccessDialogFragment dialog = collectAddresses("email");
        assertTrue(Harness.texts(dialog.dialog.getWindow().getDecorView()).contains("Get the resort's news by e-mail"));
        assertFalse(send(dialog, ""));
        assertFalse(send(dialog, "skier@"));
        // The spaces around the address are trimmed before the address is posted, as the recorded
        // body below shows.
        assertTrue(send(dialog, " skier@example.com "));
        Harness.pumpUntil(() -> !server.addresses.isEmpty());
        assertEquals(List.of("{\"address\":\"skier@example.com\"}"), server.addresses);

        // Once an address has been sent, the next start does not ask again.
        start();
        assertNull(shown("dialog"));
    }

    @Test
    public void anAccessKeyMustMatchAndCannotBeSkipped() {
        AccessDialogFragment dialog = collectAddresses("key");
        // Key mode hides the negative button, so the dialog cannot be skipped.
        assertEquals(View.GONE, dialog.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Matching is case-sensitive: the lower-case key is refused.
        assertFalse(send(dialog, "alpine24"));
        assertTrue(send(dialog, "ALPINE24"));
        // A matching key marks the address as provided, yet posts nothing to the server.
        assertTrue(AppPrefs.getBooleanPref("providedEmail"));
        assertTrue(server.addresses.isEmpty());
    }
}
