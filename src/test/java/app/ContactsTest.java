/*
 * Drives the app under Robolectric against a local test server. Each test launches the tab
 * activity, opens a contacts page from the More list and checks what its rows, detail pages and
 * buttons show or start. Helpers walk the view tree depth-first to find rows, texts, web views and
 * buttons, and every tap first idles the main looper past the lists' one-second tap guard. Started
 * intents are taken off the activity's queue one at a time, so each tap is checked before the next
 * one. The emergency test feeds a simulated GPS fix, the feed test drives the process lifecycle by
 * hand, and the last test calls the opening-hours logic directly with fixed dates.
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
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.ContactActions;
import app.core2.MainApplication;
import app.main.AlertDialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;
import com.welriria.apis.ContactDetailController;
import com.welriria.apis.ContactViewController;
import com.welriria.apis.WebViewController;
import com.welriria.app.R;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import plist.Dictionary;
import server.StandInServer;

/** The Contacts page of the More list, a contact's detail page, the emergency alert and the contacts feed. */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so that every row of a page is laid out.
@Config(qualifiers = "w400dp-h2400dp")
public class ContactsTest {
    /**
     * The contacts feed's address on the test server; the feed test swaps its response with
     * serve(), and the request log shows how often it was fetched.
     */
    private static final String FEED = "https://functions.skiapp.example/getContacts";
    private StandInServer server;
    /**
     * Kept so stop() can take the activity through pause, stop and destroy; app is the activity it
     * holds.
     */
    private ActivityController<TabViewController> controller;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        server = Harness.server();
        controller = Harness.launch();
        app = controller.get();
        // Sends the foreground start once, so the app's start-up work runs before any page is
        // opened.
        foreground();
        // The device has been up a while: lists ignore taps within a second of the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void stop() {
        // Its pages' receivers leave the app's broadcaster, which outlives the test.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * The fragment in the main content container, or null while none is attached; every helper
     * below reads the page from here.
     */
    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    /**
     * Ticket Office is the contact openPage waits for, so the page counts as loaded once its row
     * shows.
     */
    private void openContacts() {
        openPage("Contacts", "Ticket Office");
    }

    /** Opens the More list's page title and waits until it lists contact. */
    private void openPage(String title, String contact) {
        ((BottomNavigationView) app.findViewById(R.id.bottomnav_bar)).setSelectedItemId(-1);
        // Gives the app time after the bottom bar's selection is set to -1, before the More list's
        // view_list is read.
        Harness.pump(50);
        ListView list = app.findViewById(R.id.view_list);
        // Scans pageList from entry 0 until its fragmentTitle equals title; the index found is
        // also passed as the row's id to performItemClick.
        int position = 0;
        while (!title.equals(app.pageList.getDictionary(position).getString("fragmentTitle"))) position++;
        list.performItemClick(null, position, position);
        // Waiting on the contact's text, not just on the fragment, makes sure the rows are filled
        // before the caller reads them.
        Harness.pumpUntil(() -> shownPage() != null && Harness.texts(shownPage().getView()).contains(contact));
        // Both the Contacts page and a tag page such as Dining are ContactViewController
        // instances.
        assertTrue(shownPage() instanceof ContactViewController);
    }

    /**
     * Collects every view of the given type in the subtree, the root itself first, in depth-first
     * order; tap and the ImageButton check in the Dining test rely on that order.
     */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return out;
    }

    /** The list row (or detail row) whose texts include text. */
    private View row(String text) {
        // Takes the first RecyclerView in the page; only its attached children are searched, which
        // is why the class asks for a tall screen.
        RecyclerView list = views(shownPage().getView(), RecyclerView.class).get(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching is by whole text elements, so a name does not match a longer line that
            // merely contains it.
            if (Harness.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // The message lists the texts that were on screen instead.
        throw new AssertionError("no row " + text + " in " + Harness.texts(list));
    }

    /** Taps the visible view showing text in view, after the list's one-second tap guard. */
    private void tap(View view, String text) {
        // Two seconds of looper time put the click past the guard left by any earlier tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (TextView v : views(view, TextView.class)) {
            // Only a shown TextView whose whole text equals text counts; the first one in
            // depth-first order gets the click.
            if (v.isShown() && text.contentEquals(v.getText())) {
                v.performClick();
                Harness.pump(100);
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + Harness.texts(view));
    }

    /**
     * Robolectric queues the activities the app starts; this takes the next one off the queue and
     * fails if the tap started nothing.
     */
    private Intent started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Gathers the HTML last passed to loadDataWithBaseURL by each WebView on the page; a web view
     * not loaded that way adds nothing.
     */
    private List<String> loadedHtml() {
        List<String> out = new ArrayList<>();
        for (WebView web : views(shownPage().getView(), WebView.class)) {
            if (shadowOf(web).getLastLoadDataWithBaseURL() != null) out.add(shadowOf(web).getLastLoadDataWithBaseURL().data);
        }
        return out;
    }

    /** What the process lifecycle tells the app when it comes to the foreground (Robolectric does not drive it). */
    private static void foreground() {
        // The application receives the onStart call the lifecycle would make, then gets time to
        // act on it, such as checking the feed.
        MainApplication.instance.onStart(ProcessLifecycleOwner.get());
        Harness.pump(300);
    }

    private void toBackgroundAndBack() {
        // onStop followed by onStart mimics leaving and returning to the app; in the feed test
        // this is what triggers a new feed check.
        MainApplication.instance.onStop(ProcessLifecycleOwner.get());
        foreground();
    }

    /**
     * A contact row's texts start with its name, so index 1 is the open-hours line; this only
     * holds for contacts with hours, since First Aid's index 1 is Details.
     */
    private String hoursLine(String name) {
        return Harness.texts(row(name)).get(1);
    }

    @Test
    public void contactsPageListsTheGroupsWithOpenNowLinesAndTheButtonsEachContactHas() {
        openContacts();
        List<String> texts = Harness.texts(shownPage().getView());
        assertTrue(texts.containsAll(List.of("Guest Services", "Dining", "Shops and Rentals", "Summit Restaurant", "Rental Shop")));
        // The line depends on the clock when the test runs, so any of its three forms is accepted;
        // the rows below reuse hoursLine to stay independent of the time.
        assertTrue(hoursLine("Ticket Office").matches("Open now, closes at 4:30 PM|Opens at 8:00 AM|Closed now"));
        // Buttons follow the keys a contact has, six at most (Ski School's directions are left out).
        assertEquals(List.of("Ticket Office", hoursLine("Ticket Office"), "Details", "+41 33 555 0100", "E-mail", "Website", "Map"),
                Harness.texts(row("Ticket Office")));
        // First Aid has no hours line and only a number and a map, so its row is four texts.
        assertEquals(List.of("First Aid", "Details", "+41 33 555 0112", "Map"), Harness.texts(row("First Aid")));
        assertEquals(List.of("Ski School", hoursLine("Ski School"), "Details", "+41 33 555 0140", "Text", "E-mail", "Website",
                "Reservations", "Map"), Harness.texts(row("Ski School")));
        assertEquals(List.of("Base Lodge Cafe", hoursLine("Base Lodge Cafe"), "Details", "+41 33 555 0170", "Text", "Order Online",
                "Map"), Harness.texts(row("Base Lodge Cafe")));
        // The contact's photo comes from the feed's image URL.
        Harness.pumpUntil(() -> ((ImageView) row("Ticket Office").findViewById(R.id.image)).getDrawable() != null);
        assertNotNull(((ImageView) row("Ticket Office").findViewById(R.id.image)).getDrawable());
        // The server logs each request as method, host and path, without the scheme.
        assertTrue(server.requests.contains("GET images.skiapp.example/contacts/tickets.png"));
    }

    @Test
    public void theDiningPageListsItsTagsContactsAsHybridRowsWithThreeActions() {
        openPage("Dining", "Summit Restaurant");
        List<String> texts = Harness.texts(shownPage().getView());
        // The whole page is the tag's heading and two contacts with their hours lines, nothing
        // more.
        assertEquals(List.of("Restaurants and Cafes", "Summit Restaurant", hoursLine("Summit Restaurant"), "Base Lodge Cafe",
                hoursLine("Base Lodge Cafe")), texts);
        List<Object> actions = new ArrayList<>();
        // Reads the tag of each ImageButton in layout order, skipping buttons that are not shown.
        for (View button : views(row("Summit Restaurant"), android.widget.ImageButton.class)) {
            if (button.isShown()) actions.add(button.getTag());
        }
        assertEquals(List.of("100", "number", "url", "menu"), actions);
        // contactMore is clicked directly rather than through tap, which only clicks TextViews, so
        // the tap guard is cleared here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row("Summit Restaurant").findViewById(R.id.contactMore).performClick();
        Harness.pump(100);
        assertTrue(shownPage() instanceof ContactDetailController);
        // Monday is rendered as Closed in italics in the hours table, and the evening additional
        // hours show as their own italic range.
        assertTrue(loadedHtml().stream().anyMatch(h -> h.contains("rTableCell\">Monday</div><div class=\"rTableCell\"><i>Closed")));
        assertTrue(loadedHtml().stream().anyMatch(h -> h.contains("<i>5:30 PM–9:00 PM</i>")));
    }

    @Test
    public void theButtonsCallTextMailOrOpenTheWebPage() {
        openContacts();
        // The phone button's label is the number itself.
        tap(row("Ski School"), "+41 33 555 0140");
        Intent call = started();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The tel: URI keeps the number's spaces as shown.
        assertEquals("tel:+41 33 555 0140", call.getDataString());
        tap(row("Ski School"), "Text");
        // Text uses the contact's separate SMS number, not the call number.
        assertEquals("smsto:+41 79 555 0140", started().getDataString());
        tap(row("Ski School"), "E-mail");
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:school@alpine-resort.example", mail.getDataString());
        tap(row("Ski School"), "Website");
        // Website opens inside the app as a WebViewController page instead of starting an
        // activity.
        assertTrue(shownPage() instanceof WebViewController);
    }

    @Test
    public void detailsShowTheOpeningHoursTableAndTheDetailTextAndTheirRowsAct() {
        openContacts();
        tap(row("Ticket Office"), "Details");
        assertTrue(shownPage() instanceof ContactDetailController);
        List<String> texts = Harness.texts(shownPage().getView());
        // The detail rows show titles with hints, and the phone row's text includes the number and
        // a call hint.
        assertTrue(texts.toString(), texts.containsAll(List.of("Ticket Office", "Phone.", "+41 33 555 0100.  Tap to place a call",
                "Email", "tickets@alpine-resort.example", "Web", "Go to web page", "Map", "See location on base area map")));
        List<String> html = loadedHtml();
        // The hours table is HTML in a WebView, built from rTableCell divs with the hours in
        // italics.
        assertTrue(html.stream().anyMatch(h -> h.contains("rTableCell\">Monday</div><div class=\"rTableCell\"><i>8:00 AM–4:30 PM")));
        assertTrue(html.stream().anyMatch(h -> h.contains("Lift tickets, season passes")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // row() here searches the detail page's own RecyclerView, and the click goes to the row
        // view itself.
        row("Email").performClick();
        assertEquals("mailto:tickets@alpine-resort.example", started().getDataString());

        // A contact without hours shows no hours table.
        app.getSupportFragmentManager().popBackStack();
        // Returns to the Contacts list before First Aid is opened.
        Harness.pump(100);
        tap(row("First Aid"), "Details");
        assertTrue(Harness.texts(shownPage().getView()).contains("First Aid"));
        assertTrue(loadedHtml().stream().anyMatch(h -> h.contains("ski patrol hut")));
        // No rTable markup in any loaded HTML means the hours table was left out entirely.
        assertFalse(loadedHtml().stream().anyMatch(h -> h.contains("rTable")));
    }

    /**
     * Opens the emergency alert from the menu and returns the dialog held by the fragment tagged
     * EmergencyAlert; a later call reflects changes to the emergency contact, as the e-mail case
     * shows.
     */
    private AlertDialog emergencyAlert() {
        shadowOf(app).clickMenuItem(R.id.emergency_item);
        Harness.pump(50);
        AlertDialogFragment alert = (AlertDialogFragment) app.getSupportFragmentManager().findFragmentByTag("EmergencyAlert");
        assertNotNull(alert);
        return alert.alertDialog;
    }

    /** Presses an alert's button; the alert hands the press to its listener through the main looper. */
    private static void press(AlertDialog alert, int which) {
        alert.getButton(which).performClick();
        Harness.pump(50);
    }

    private void locationFix() {
        // A GPS fix at fixed coordinates stamped with the current time; the popup and messages
        // show each coordinate to six decimals, so 46.5312 appears as 46.531200.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5312);
        fix.setLongitude(7.9621);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        Harness.pump(50);
    }

    @Test
    public void theEmergencyItemCallsShowsTheLocationAndSendsItBySmsOrEmail() {
        // Location permission and an enabled GPS provider are set before any alert button asks for
        // a fix.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openContacts();
        AlertDialog alert = emergencyAlert();
        assertTrue(Harness.texts(alert.getWindow().getDecorView()).containsAll(List.of("Ski Patrol",
                "Call Ski Patrol for an injury or an emergency on the mountain.", "Show Latitude, Longitude", "Call",
                "Send Location by SMS")));
        // The negative button is Call and dials the emergency number.
        press(alert, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("tel:+41 33 555 0112", started().getDataString());

        // The positive button shows the coordinates once a fix arrives, so the fix is simulated
        // after the press.
        press(emergencyAlert(), DialogInterface.BUTTON_POSITIVE);
        locationFix();
        List<String> shown = Harness.texts(app.locationPopup.getContentView());
        assertTrue(shown.toString(), shown.containsAll(List.of("46.531200", "7.962100")));

        press(emergencyAlert(), DialogInterface.BUTTON_NEUTRAL);
        locationFix();
        // The SMS intent arrives wrapped as EXTRA_INTENT of the started one, and its body carries
        // a map search link with both coordinates.
        Intent sms = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("smsto:+41 79 555 0112", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("https://www.google.com/maps/search/?api=1&query=46.531200,7.962100"));

        // An emergency contact without an SMS number gets the location by e-mail.
        ContactActions.getInstance().emergencyContact().remove("sms");
        // Removing sms from the shared emergency contact turns the next alert's neutral button
        // into e-mail.
        AlertDialog mailAlert = emergencyAlert();
        assertEquals("Send Location by Email", mailAlert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        press(mailAlert, DialogInterface.BUTTON_NEUTRAL);
        locationFix();
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The mail goes to the contact's address as the first EXTRA_EMAIL entry, with the same map
        // link in its text.
        assertEquals("patrol@alpine-resort.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.google.com/maps/search/?api=1&query=46.531200,7.962100"));
    }

    @Test
    public void theFeedIsCheckedWithItsETagAndAChangedFeedReachesTheOpenPage() throws Exception {
        openContacts();
        // The first load has stored the feed's ETag for later checks.
        assertNotNull(AppPrefs.getString("lastContactsETag"));
        // Kept to show that an unchanged answer leaves the loaded contacts' date as it was.
        Date loaded = ContactActions.getInstance().lastModified;

        // Unchanged: the stand-in answers 304 and the app keeps what it has.
        AppPrefs.prefs.edit().remove("lastContactsCheck").commit();
        // Without lastContactsCheck the foreground start checks again; two feed requests in all
        // means exactly one new one.
        toBackgroundAndBack();
        assertEquals(2, server.requests.stream().filter(r -> r.startsWith("GET functions.skiapp.example/getContacts")).count());
        assertEquals(loaded, ContactActions.getInstance().lastModified);
        // Even an unchanged answer records the time of the check.
        assertTrue(AppUtils.isRecent(AppPrefs.getDate("lastContactsCheck")));
        assertTrue(Harness.texts(shownPage().getView()).contains("Ticket Office"));

        // Changed: the new contact shows on the page that is open.
        String feed = Files.readString(Path.of("stubs/server/feeds/functions.skiapp.example/getContacts"));
        server.serve(FEED, feed.replace("<dict><key>name</key><string>First Aid</string>",
                "<dict><key>name</key><string>Lost Property</string><key>number</key><string>+41 33 555 0190</string>"
                        + "<key>tags</key><array><string>winter</string><string>services</string></array></dict>\n"
                        + "<dict><key>name</key><string>First Aid</string>"));
        // Cleared again so the next foreground start does not skip the check as recent.
        AppPrefs.prefs.edit().remove("lastContactsCheck").commit();
        toBackgroundAndBack();
        // The open page refreshes on its own, without being reopened.
        Harness.pumpUntil(() -> Harness.texts(shownPage().getView()).contains("Lost Property"));
        // One action: the next button slot leads to the details.
        assertEquals(List.of("Lost Property", "+41 33 555 0190", "Details"), Harness.texts(row("Lost Property")));
    }

    /**
     * A date in the current week on the given day at hour:00, keeping the current seconds and
     * milliseconds; at(Calendar.TUESDAY, 15) is this week's Tuesday at 3 PM.
     */
    private static Date at(int dayOfWeek, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTime();
    }

    @Test
    public void openNowFollowsTodaysHoursAndTheirAdditionalHours() {
        // One open day: 11:00 to 14:30, plus 17:30 to 21:00 as additional hours.
        String day = "<dict><key>isOpen</key><true/><key>open</key><string>11:00</string><key>close</key><string>14:30</string>"
                + "<key>additionalHours</key><array><dict><key>open</key><string>17:30</string><key>close</key><string>21:00</string></dict></array></dict>";
        // hoursOfOperation is read from Sunday: entry 0 is Sunday, 1 Monday (closed), 2 Tuesday;
        // Friday has no entry.
        Dictionary contact = (Dictionary) AppUtils.parse("<plist><dict><key>hoursAreActive</key><true/><key>hoursOfOperation</key><array>"
                + day + "<dict><key>isOpen</key><false/></dict>" + day + "</array></dict></plist>");
        ContactActions contacts = ContactActions.getInstance();
        // 9:00 is before the first range, so the next opening is given.
        assertEquals("Opens at 11:00 AM", contacts.openingStatus(contact, at(Calendar.SUNDAY, 9)));
        assertEquals("Open now, closes at 2:30 PM", contacts.openingStatus(contact, at(Calendar.SUNDAY, 12)));
        // 15:00 falls between the two ranges, so the additional hours' opening is next.
        assertEquals("Opens at 5:30 PM", contacts.openingStatus(contact, at(Calendar.TUESDAY, 15)));
        assertEquals("Open now, closes at 9:00 PM", contacts.openingStatus(contact, at(Calendar.TUESDAY, 18)));
        // 22:00 is past both ranges of the day.
        assertEquals("Closed now", contacts.openingStatus(contact, at(Calendar.SUNDAY, 22)));
        assertEquals("Closed today", contacts.openingStatus(contact, at(Calendar.MONDAY, 12)));
        // No row for the day, or hours not active: no line at all.
        assertNull(contacts.openingStatus(contact, at(Calendar.FRIDAY, 12)));
        // Sets hoursAreActive to false; after that even a day with hours gives null.
        contact.put(Boolean.FALSE, "hoursAreActive");
        assertNull(contacts.openingStatus(contact, at(Calendar.SUNDAY, 12)));
    }
}
