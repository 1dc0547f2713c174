/*
 * Checks the notices feed from answer to screen: the home banner and its page, date windows,
 * hourly polling with an unchanged feed, a popup notice and a link push. start only brings up the
 * server, so a test can call serve to change the notices answer before launch, which creates the
 * activity and lets two seconds of looper time pass. To make the app ask again, tests backdate
 * lastNoticeCheck and send a .networkOn or .appToForeground event. They then count GET requests to
 * the notices URL in the server's request log.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import app.core2.AppPrefs;
import app.core2.MainApplication;
import com.welriria.app.LinkPushPopup;
import com.pushwoosh.Pushwoosh;
import com.welriria.activity.TabViewController;
import com.welriria.apis.WebViewController;
import com.welriria.app.R;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    /**
     * This is the URL that serve overrides; noticeRequests matches requests on its host and path
     * without the scheme.
     */
    private static final String NOTICES = "https://functions.skiapp.example/getNotices";
    private static final String BANNER = "Night Skiing";

    private StandInServer server;
    private ActivityController<TabViewController> controller;
    private TabViewController app;

    @Before
    public void startServer() throws Exception {
        server = Harness.server();
    }

    @After
    public void stopServer() {
        // controller stays null when a test fails before launch, so the activity is closed only if
        // launch ran.
        if (controller != null) Harness.close(controller);
        server.stop();
    }

    private void launch() {
        controller = Harness.launch();
        app = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The home board's texts up to the Trails tile: the banner (if shown) and the first tiles. */
    private List<String> board() {
        List<String> texts = Harness.texts(app.findViewById(R.id.scroller));
        // Cuts the board after the first Trails text. If Trails is missing, indexOf gives -1, the
        // end index becomes 0 and the sublist is empty.
        return texts.subList(0, texts.indexOf("Trails") + 1);
    }

    private static String notices(String tile, String popup) {
        // Wraps the tile and popup entries in one plist dict; passing an empty string leaves that
        // kind of notice out.
        return "<plist version=\"1.0\"><dict>" + tile + popup + "</dict></plist>";
    }

    /**
     * A tile notice titled Early Bird, with ISO-8601 start and end strings.
     */
    private static String tile(String start, String end) {
        return "<key>tileDictionary</key><dict><key>title</key><string>Early Bird</string><key>message</key><string>First lift at 7:30.</string>"
                + "<key>startDate</key><string>" + start + "</string><key>endDate</key><string>" + end + "</string></dict>";
    }

    private long noticeRequests() {
        // Counts logged requests to the notices feed; log entries read as method, host and path.
        return server.requests.stream().filter(r -> r.startsWith("GET functions.skiapp.example/getNotices")).count();
    }

    @Test
    public void theHomeBannerShowsTheResortsActiveNoticeAndOpensItsPage() {
        launch();
        Harness.pumpUntil(() -> board().contains(BANNER));
        assertEquals(List.of(BANNER, "The Summit Express runs until 9 pm on Fridays and Saturdays. Tap for more information\u2026",
                "Lifts", "Trails"), board());
        ((View) app.findViewById(R.id.scroller)).findViewById(R.id.cell_item_button).performClick();
        Harness.pump(50);
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment) instanceof WebViewController);
    }

    @Test
    public void aNoticeShowsOnlyBetweenItsStartAndEndDates() {
        // A window that has already ended, so no banner may show.
        server.serve(NOTICES, notices(tile("2025-01-01T00:00:00Z", "2025-04-30T00:00:00Z"), ""));
        launch();
        // Waits for the request, then gives its answer 100 ms to be applied.
        Harness.pumpUntil(() -> noticeRequests() > 0);
        Harness.pump(100);
        assertEquals(List.of("Lifts", "Trails"), board());

        server.serve(NOTICES, notices(tile("2025-01-01T00:00:00Z", "2030-04-30T00:00:00Z"), ""));
        // Backdating lastNoticeCheck by 7,200,000 ms (two hours) clears the hourly limit, so the
        // .networkOn event makes the app ask again.
        AppPrefs.putDate("lastNoticeCheck", new Date(System.currentTimeMillis() - 2 * 3600_000L));
        MainApplication.sendEvent(".networkOn");
        Harness.pumpUntil(() -> board().contains("Early Bird"));
        assertEquals(List.of("Early Bird", "First lift at 7:30.", "Lifts", "Trails"), board());

        // A window that has not begun yet takes the banner away again.
        server.serve(NOTICES, notices(tile("2030-01-01T00:00:00Z", "2030-04-30T00:00:00Z"), ""));
        AppPrefs.putDate("lastNoticeCheck", new Date(System.currentTimeMillis() - 2 * 3600_000L));
        MainApplication.sendEvent(".networkOn");
        Harness.pumpUntil(() -> !board().contains("Early Bird"));
        assertEquals(List.of("Lifts", "Trails"), board());
    }

    @Test
    public void theFeedIsAskedAtMostHourlyAndAnUnchangedFeedKeepsTheBanner() {
        launch();
        Harness.pumpUntil(() -> board().contains(BANNER));
        // A foreground event straight after launch falls inside the hour, so the count stays at
        // one.
        MainApplication.sendEvent(".appToForeground");
        Harness.pump(200);
        assertEquals(1, noticeRequests());

        // An hour later the feed is asked again with its ETag; the stand-in answers 304.
        AppPrefs.putDate("lastNoticeCheck", new Date(System.currentTimeMillis() - 3601_000L));
        MainApplication.sendEvent(".appToForeground");
        Harness.pumpUntil(() -> noticeRequests() == 2);
        Harness.pump(100);
        assertTrue(board().contains(BANNER));
    }

    @Test
    public void aPopupNoticeShowsItsButtonWhichOpensItsPage() {
        server.serve(NOTICES, notices("", "<key>popupDictionary</key><dict><key>title</key><string>Season Pass Sale</string>"
                + "<key>url</key><string>https://alpine-resort.example/passes</string>"
                + "<key>imageUrl</key><string>https://alpine-resort.example/passes.png</string></dict>"));
        launch();
        // Waits for popupButtonBack to become visible; its only text is the popup's title.
        Harness.pumpUntil(() -> app.findViewById(R.id.popupButtonBack).getVisibility() == View.VISIBLE);
        assertEquals(List.of("Season Pass Sale"), Harness.texts(app.findViewById(R.id.popupButtonBack)));
        // Tapping the image opens the notice's page as a WebViewController under the noticePopup
        // tag.
        app.findViewById(R.id.popupButtonImage).performClick();
        Harness.pump(50);
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("noticePopup") instanceof WebViewController);
    }

    @Test
    public void aLinkPushShowsAPopupWhoseOpenShowsTheLink() throws Exception {
        launch();
        Bundle push = new Bundle();
        // A silent push whose u payload carries dataType -2 and a message, with the link in l.
        push.putString("pw_silent", "1");
        push.putString("u", "{\"dataType\":-2,\"message\":\"Lift tickets 20% off today only\"}");
        push.putString("l", "https://alpine-resort.example/deals");
        assertTrue(Pushwoosh.deliver(app, push));
        Harness.pump(100);
        // The popup is reached through LinkPushPopup.instance and cast to PopupWindow to read its
        // content.
        View popup = ((PopupWindow) LinkPushPopup.instance.popup).getContentView();
        assertEquals(List.of("Lift tickets 20% off today only", "Close", "Open"), Harness.texts(popup));
        // The Open button is found among the touchable views by its text alone, and tapping it
        // shows the link in a web view page.
        for (View v : popup.getTouchables()) {
            if (Harness.texts(v).equals(List.of("Open"))) v.performClick();
        }
        Harness.pump(50);
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment) instanceof WebViewController);
    }
}
