/*
 * Robolectric tests for the app's link and web screens: the link list, the in-app web view, the
 * intents other link kinds hand to other apps, and the toolbar menu entries for help, email,
 * share, rate, developer page and acknowledgements. Before each test a server is started through
 * Harness and the TabViewController activity is launched. The tests act through small helpers that
 * read the fragment in the view_controller_fragment container, tap rows by their text and fire
 * toolbar menu items. Results are read from Robolectric shadows: the next started activity, the
 * WebView's last loaded URL and the latest dialog.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;
import com.welriria.apis.AcknowledgementsController;
import com.welriria.apis.WebListViewController;
import com.welriria.apis.WebViewController;
import com.welriria.app.R;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import server.StandInServer;

/**
 * Every test runs on a device configuration 1000dp tall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class WebTest {
    /**
     * Created again in each setUp and stopped in stopServer, so no test shares a server with
     * another.
     */
    private StandInServer server;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        server = Harness.server();
        app = Harness.launch().get();
        // Advances the paused main looper by two seconds so tasks posted during launch, delayed
        // ones included, have run before a test looks at the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void stopServer() {
        // JUnit runs this after each test, a failing one included.
        server.stop();
    }

    /**
     * Tests check this fragment's class to see which screen a tap or menu action led to.
     */
    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    private void openLinks() {
        Harness.openFromMore(app, "Links");
    }

    /**
     * Looks the row up in the page shown now, so it has to be called while the list is on screen.
     */
    private void tapRow(String text) {
        Harness.tap(Harness.row(shownPage(), text));
    }

    /**
     * The 0 flag runs the item's action as if the user had picked it from the toolbar menu.
     */
    private void menu(int item) {
        Menu menu = ((Toolbar) app.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(item, 0);
        Harness.pump(100);
    }

    private String shownUrl() {
        // Reads the WebView with id webViewer from the shown page, so the caller must be on a
        // WebViewController; the shadow gives null when nothing was loaded.
        return shadowOf((WebView) shownPage().getView().findViewById(R.id.webViewer)).getLastLoadedUrl();
    }

    @Test
    public void theLinkListOpensALinkInTheWebView() {
        openLinks();
        assertTrue(shownPage() instanceof WebListViewController);
        // Order matters: the rows must appear in exactly this order.
        assertEquals(List.of("Resort Website", "Buy Lift Tickets", "Trail Guide (PDF)", "Ski Rental App",
                "Text the Ski Patrol", "Directions"), Harness.texts(shownPage().getView()));

        tapRow("Resort Website");
        assertTrue(shownPage() instanceof WebViewController);
        assertEquals("https://alpine-resort.example", shownUrl());
    }

    @Test
    public void linksOfOtherKindsGoToOtherApps() {
        openLinks();
        tapRow("Buy Lift Tickets");
        // Each getNextStartedActivity call takes one intent from the queue, so the later calls see
        // the intents of the later taps in order.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://tickets.alpine-resort.example", browser.getDataString());

        tapRow("Text the Ski Patrol");
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+41791234567", sms.getDataString());

        tapRow("Directions");
        // Only the prefix is fixed; the rest of the directions URL is not checked.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://www.google.com/maps/dir/"));

        // The rental app is not installed: the user is offered to install it.
        tapRow("Ski Rental App");
        // No activity is started here; a dialog is shown instead, and the exact-class check below
        // shows the list was not replaced.
        AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(missing.isShowing());
        assertEquals(WebListViewController.class, shownPage().getClass());
    }

    @Test
    public void openInAppUsesACustomTabWhenABrowserOffersOne() {
        // Registers a browser package that handles http VIEW intents and also offers the Custom
        // Tabs service, so the app finds a browser with custom tab support.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "example.browser";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "example.browser";
        packages.addResolveInfoForIntent(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("example.browser"), tabs);

        openLinks();
        tapRow("Buy Lift Tickets");
        Intent tab = shadowOf(app).getNextStartedActivity();
        // CustomTabsIntent puts EXTRA_SESSION on its intent, which tells this launch apart from
        // the plain ACTION_VIEW in linksOfOtherKindsGoToOtherApps.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals("https://tickets.alpine-resort.example", tab.getDataString());
    }

    @Test
    public void theWebViewFollowsPageLinksByKindAndNavigatesItsHistory() {
        openLinks();
        tapRow("Resort Website");
        View page = shownPage().getView();
        WebView web = page.findViewById(R.id.webViewer);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // False means the WebView loads a same-site page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://alpine-resort.example/snow")));
        // A document is taken over: the viewer's load is the one that stays.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://alpine-resort.example/map.pdf")));
        // The PDF address is URL-encoded into the viewer's url parameter, so ':' becomes %3A and
        // each '/' becomes %2F.
        assertEquals("https://docs.google.com/viewer?embedded=true&url=https%3A%2F%2Falpine-resort.example%2Fmap.pdf",
                shadowOf(web).getLastLoadedUrl());
        // A tel link is consumed and started as an activity for another app.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+41791234567")));
        assertEquals("tel:+41791234567", shadowOf(app).getNextStartedActivity().getDataString());

        // The user has gone from the first page to a second one, then back.
        shadowOf(web).pushEntryToHistory("https://alpine-resort.example");
        // The shadow loads no pages, so history is built by hand and onPageFinished is called
        // directly to let the page refresh its buttons.
        shadowOf(web).pushEntryToHistory("https://alpine-resort.example/snow");
        client.onPageFinished(web, "https://alpine-resort.example/snow");
        View back = page.findViewById(R.id.backButton), forward = page.findViewById(R.id.forwardButton);
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        // The shadow's goBack moves the history index, so after the next onPageFinished a page
        // ahead exists and back is at the start.
        back.performClick();
        client.onPageFinished(web, "https://alpine-resort.example");
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        // The shadow only counts goForward calls, so the count is what is checked.
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
    }

    /**
     * A main-frame GET with a user gesture; the checks above use only getUrl.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void aBundledPdfOpensInAnExternalViewer() {
        openLinks();
        tapRow("Trail Guide (PDF)");
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        // The viewer app must be granted read access to the content URI.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Harness.pump(100);
        // After the viewer starts, the link list is still the shown page.
        assertTrue(shownPage() instanceof WebListViewController);
    }

    @Test
    public void helpOpensItsBundledPage() throws Exception {
        menu(R.id.helpResortGuide);
        assertTrue(shownPage() instanceof WebViewController);
        // The season's guide: Help.html in winter, Help_summer.html in summer; both are bundled.
        String url = shownUrl();
        // Either season's file passes; the message shows the URL if neither does.
        assertTrue(url, url.matches("file:///android_asset/help/Help(_summer)?\\.html"));
        // Takes the file name after the last '/', for example Help.html, and checks it is among
        // the assets in help.
        assertTrue(List.of(app.getAssets().list("help")).contains(url.substring(url.lastIndexOf('/') + 1)));
    }

    @Test
    public void aBundledPageOpensOffline() {
        // With no default network active the bundled page must still load.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setDefaultNetworkActive(false);
        menu(R.id.helpResortGuide);
        // String.valueOf turns a null URL into "null", so a page that never loaded fails the
        // assertion instead of throwing.
        assertTrue(String.valueOf(shownUrl()).startsWith("file:///android_asset/help/"));
    }

    @Test
    public void maxAccuracyHelpNamesTheResort() {
        menu(R.id.helpMaxAccuracy);
        assertTrue(shownPage().getArguments().getString("string").contains("For the best tracking in Alpine Resort,"));
    }

    @Test
    public void aboutSendsAnEmailToTheResort() {
        menu(R.id.menuEmailDeveloper);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started intent is a chooser that wraps the email intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("info@alpine-resort.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void shareAndRateStartTheirIntents() {
        menu(R.id.menuShareApp);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/html", share.getType());
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("play.google.com/store/apps/details?id="));

        menu(R.id.menuRateApp);
        assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void developerPageOpensInTheWebView() {
        menu(R.id.menuDeveloperPage);
        assertEquals("http://www.alpine-studio.example", shownUrl());
    }

    @Test
    public void acknowledgementsListTheBundledEntriesAndOpenALicence() {
        menu(R.id.menuAcknowledgements);
        assertTrue(shownPage() instanceof AcknowledgementsController);
        assertEquals(List.of("AndroidX", "Material Components for Android", "OkHttp", "ZXing"),
                Harness.texts(shownPage().getView()));

        // Taps the row's accessory image, not the row itself, to open the licence.
        Harness.tap(Harness.row(shownPage(), "OkHttp").findViewById(R.id.accessoryImageView));
        assertEquals("OkHttp", shownPage().getArguments().getString("pageTitle"));
        assertTrue(shownPage().getArguments().getString("string").contains("Apache License, Version 2.0"));
    }
}
