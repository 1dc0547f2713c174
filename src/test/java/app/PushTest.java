/*
 * Drives the Messages screen and delivery of Pushwoosh pushes to the tab screen under Robolectric,
 * against a local server. Topic switches are read back through Pushwoosh's tags. The tests advance
 * the main looper by set amounts to check the two-second delay before a switch reaches the tags.
 * Other tests deliver a silent configuration push, or a visible push whose alert opens the pushed
 * link.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SwitchCompat;
import app.core2.AppPrefs;
import app.core2.MainApplication;
import app.core2.PushwooshManager;
import com.google.android.material.tabs.TabLayout;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;
import com.welriria.activity.TabViewController;
import com.welriria.apis.WebViewController;
import com.welriria.app.R;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StandInServer server;
    private ActivityController<TabViewController> controller;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        server = Harness.server();
        // A fresh install: the launch's topic list is sent with every topic off.
        PushwooshManager.getInstance().tags = null;
        controller = Harness.launch();
        app = controller.get();
        // Two seconds of looper time let the launch's delayed work, including sending the topic
        // list, finish before each test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void stopServer() {
        Harness.close(controller);
        server.stop();
    }

    private List<String> page() {
        return Harness.texts(app.findViewById(R.id.recycler_view));
    }

    /**
     * Reads a single tag value. The callback is expected to run before getTags returns, since the
     * value is read right after the call. The method returns -1 when the tag is absent.
     */
    private static int tag(String name) {
        AtomicReference<TagsBundle> tags = new AtomicReference<>();
        Pushwoosh.getInstance().getTags(result -> tags.set(result.getData()));
        return tags.get().getInt(name, -1);
    }

    @Test
    public void recentMessagesListTheResortsMessagesByDay() {
        Harness.openFromMore(app, "Messages");
        Harness.pumpUntil(() -> page().contains("Powder Alert"));
        // The first nine rows are a day header followed by two messages, each laid out as title,
        // time, body and an Open button.
        assertEquals(List.of("Saturday December 12", "Powder Alert", "4:30 PM", "40 cm of fresh snow overnight. All lifts open at 8:30.",
                "Open", "Snow Report", "7:45 AM", "Groomed: 34 trails. Summit -8 °C, light wind.", "Open"), page().subList(0, 9));
    }

    @Test
    public void aTopicSwitchReachesTheTagsTwoSecondsLater() {
        Harness.openFromMore(app, "Messages");
        TabLayout tabs = app.findViewById(R.id.ticketTabLayout);
        // Tab 1 is the Subscribed Topics tab.
        tabs.getTabAt(1).select();
        Harness.pump(50);
        assertEquals(List.of("Morning snow report", "Events and races", "Ticket deals", "All topics while I'm near Alpine Resort"),
                page().subList(0, 4));
        // Every topic starts off, because the fresh install sent the list with all topics off.
        assertEquals(0, tag("snowreport"));
        RecyclerView rows = app.findViewById(R.id.recycler_view);
        // Only the row whose texts include the topic title gets its switch clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Harness.texts(rows.getChildAt(i)).contains("Morning snow report")) rows.getChildAt(i).findViewById(R.id.table_cell_toggle_switch).performClick();
        }
        // At 1,900 ms the tag is still unchanged; another 200 ms (2,100 ms in all) passes the
        // two-second delay and the tag turns on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(0, tag("snowreport"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, tag("snowreport"));
        // Only the clicked topic changes; the others stay at 0.
        assertEquals(0, tag("events"));
    }

    /** Messages, its Subscribed Topics tab, and the switch of the topic title. */
    private SwitchCompat topic(String title) {
        ((TabLayout) app.findViewById(R.id.ticketTabLayout)).getTabAt(1).select();
        // Selecting the tab again rebuilds the rows, so the switch is looked up freshly on each
        // call.
        Harness.pump(50);
        return Harness.row(app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment), title)
                .findViewById(R.id.table_cell_toggle_switch);
    }

    @Test
    public void chosenTopicsStayOnWhenMessagesReopensAndAfterTheNextDaysTopicList() {
        Harness.openFromMore(app, "Messages");
        topic("Morning snow report").performClick();
        topic("Events and races").performClick();
        // Three seconds cover the two-second delay for both switches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Going to Contacts and back rebuilds Messages, which must read the chosen topics back.
        Harness.openFromMore(app, "Contacts");
        Harness.openFromMore(app, "Messages");
        assertTrue(topic("Morning snow report").isChecked());
        assertTrue(topic("Events and races").isChecked());
        topic("Ticket deals").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of(1, 1, 1), List.of(tag("snowreport"), tag("events"), tag("deals")));

        // A day later the resort's topic list is fetched again and sent.
        long fetched = server.requests.stream().filter(r -> r.contains("getNotificationTags")).count();
        // A tags check date one day in the past makes the topic list due again.
        AppPrefs.putDate("tagsCheckDate", new Date(System.currentTimeMillis() - 86400000L));
        MainApplication.broadcastEvent(".appToForeground", 0, null);
        Harness.pumpUntil(() -> server.requests.stream().filter(r -> r.contains("getNotificationTags")).count() > fetched);
        // Extra pumping lets the fetched list be sent before the tags are read; the chosen topics
        // must survive the new list.
        Harness.pump(100);
        assertEquals(List.of(1, 1, 1), List.of(tag("snowreport"), tag("events"), tag("deals")));
    }

    @Test
    public void aSilentConfigurationPushReplacesTheStoredConfiguration() throws Exception {
        Bundle push = new Bundle();
        // The silent flag makes the push carry data rather than show an alert; its payload under
        // "u" holds a replacement configuration.
        push.putString("pw_silent", "1");
        push.putString("u", "{\"dataType\":-1,\"configuration\":{\"winterSeasonStart\":\"2026-11-28\"}}");
        assertTrue(Pushwoosh.deliver(app, push));
        Harness.pump(50);
        assertEquals("2026-11-28", MainApplication.configDictionary.getString("winterSeasonStart"));
    }

    @Test
    public void aPushInTheForegroundIsShownAndItsOpenShowsItsLink() throws Exception {
        Bundle push = new Bundle();
        push.putString("title", "Torchlight descent tonight at 7 pm");
        // The "l" entry is the link that opening the alert shows in a web view.
        push.putString("l", "https://alpine-resort.example/events/torchlight");
        assertTrue(Pushwoosh.deliver(app, push));
        Harness.pump(50);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(Harness.texts(alert.getWindow().getDecorView()).contains("Torchlight descent tonight at 7 pm"));
        ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.pump(50);
        // The opened link appears as a WebViewController under the tag "dialog".
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("dialog") instanceof WebViewController);
    }
}
