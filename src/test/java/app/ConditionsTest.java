/*
 * Robolectric tests of the conditions page, the home board's weather and snow tiles, and
 * AppSession's reading of the vendor conditions and forecast feeds. Page tests let the test server
 * answer the two feed URLs, sometimes with documents served by the test itself. They launch, open
 * the conditions tab and read each list row's texts after scrolling it into view. Parser tests
 * skip the network: conditions sets the static resortCode to a feed type, hands a document and URL
 * to the session's onLoaded, and the test then reads the fields, dates and forecast days.
 * resortCode and the session are process-wide, so startServer resets both before each test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.core2.AppPrefs;
import app.core2.AppSession;
import app.core2.AppUtils;
import app.core2.DateParser;
import app.core2.MainApplication;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;
import com.welriria.apis.ConditionsViewController;
import com.welriria.apis.WebViewController;
import com.welriria.app.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import plist.Dictionary;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConditionsTest {
    /**
     * Tests serve replacement documents at these URLs and pass them to onLoaded as a document's
     * source. The snow report URL in the parser test shows that the URL also changes how a
     * document is read.
     */
    private static final String CONDITIONS = "https://feeds.skiapp.example/alpine/conditions.xml";
    private static final String FORECAST = "https://feeds.skiapp.example/alpine/forecast.xml";

    private StandInServer server;
    private TabViewController app;

    @Before
    public void startServer() throws Exception {
        server = Harness.server();
        // A fresh process: the bundled resort's feed type, no conditions read yet.
        MainApplication.resortCode = 1;
        AppSession.instance = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void launch() {
        app = Harness.launch().get();
        // The device has been up a while: the home board ignores taps within a second of the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Launch finishes only once the session holds a forecast icon, so the feeds have loaded
        // before any test looks at the page or the tiles.
        Harness.pumpUntil(() -> AppSession.getInstance().forecastIcon != null);
    }

    private Fragment shownPage() {
        return app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
    }

    /**
     * Selects the bottom navigation item with id 2, which the assertion requires to be the
     * conditions page.
     */
    private void openConditions() {
        ((BottomNavigationView) app.findViewById(R.id.bottomnav_bar)).setSelectedItemId(2);
        Harness.pump(50);
        assertTrue(shownPage() instanceof ConditionsViewController);
    }

    private RecyclerView list() {
        return find(shownPage().getView());
    }

    /**
     * A depth-first, pre-order search that returns the first RecyclerView it meets, or null when
     * the tree holds none.
     */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row at position, scrolled into view as a user would. */
    private View row(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        Harness.pump(20);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // scroll and pump must come first or this line throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each row's visible texts, joined with " | ", headers included, top to bottom. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        // Scrolls to every position the adapter reports in turn, so rows off screen are included.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) out.add(String.join(" | ", Harness.texts(row(i))));
        return out;
    }

    private String html(int position) {
        // Reads the data of the last loadDataWithBaseURL call on that row's WebView, as
        // Robolectric's shadow records it.
        return shadowOf((WebView) row(position).findViewById(R.id.content_webView)).getLastLoadDataWithBaseURL().data;
    }

    private static String updated(String title, String feedTime) {
        // Builds the expected header with the app's own titleWithDate, so the test does not fix a
        // date format.
        return AppUtils.titleWithDate(title, DateParser.parse(feedTime));
    }

    @Test
    public void theConditionsPageShowsTheFeedsSectionBySection() {
        launch();
        openConditions();
        List<String> rows = rows();
        // Snow and weather headers carry the time of the conditions fetch; the others the feed's own times.
        assertTrue(rows.get(0), rows.get(0).startsWith("Snow – "));
        assertTrue(rows.get(3), rows.get(3).startsWith("Weather – "));
        // Rows 1 and 2 are the snow rows, each with a base value and a summit value.
        assertEquals(List.of("Snow depth | Base | 38\" | Summit | 61\"", "New snow 24h | Base | 4\" | Summit | 7\""),
                rows.subList(1, 3));
        // Rows 4 to 9 are the two weather rows, then the Report header, its web view row with no
        // text, the Bulletin header and that header's web view row.
        assertEquals(List.of("Base | Temperature | 24°F | Wind | 5 mph", "Summit | Temperature | 15°F | Wind | 22 mph",
                updated("Report", "2026-12-16T07:30:00Z"), "", "Bulletin", ""), rows.subList(4, 10));
        // Rows 10 and 11, lifts and trails open, show what the lift and trail data hold.
        assertTrue(rows.get(10), rows.get(10).startsWith("Lifts and Trails"));
        assertEquals(List.of(updated("Forecast", "2026-12-16T06:00:00Z"),
                "Wednesday | Snow Showers | Max: | 28°F | Min: | 12°F", "Thursday | Partly Sunny | Max: | 31°F | Min: | 16°F",
                "Friday | Sunny | Max: | 35°F | Min: | 21°F",
                updated("Surface", "2026-12-16T07:30:00Z"),
                "On the slopes | Surface | Packed powder | Snowmaking | Lower slopes | Visibility | Good",
                "Links", "Avalanche bulletin", "Road conditions"), rows.subList(12, rows.size()));
        // Rows 7 and 9 are those web view rows, so their content is checked through the HTML they
        // loaded.
        assertTrue(html(7).contains("<p>Seven inches of new snow up top overnight."));
        assertTrue(html(9).contains("<p class=\"bulletin\">Chains required on the access road after 4 pm.</p>"));
        // Rows 13 to 15 are the three forecast days, and each must have an icon drawable.
        for (int i = 13; i <= 15; i++) assertNotNull(((ImageView) row(i).findViewById(R.id.forecastIcon)).getDrawable());

        // Counting on from the Forecast header at 12, the days take 13 to 15, Surface is 16, the
        // slopes row is 17, Links is 18 and the avalanche bulletin is 19. That makes row 20 "Road
        // conditions", and tapping it opens the web page with its URL as the argument.
        row(20).performClick();
        Harness.pump(50);
        assertTrue(shownPage() instanceof WebViewController);
        assertEquals("https://alpine-resort.example/roads", shownPage().getArguments().getString("url"));
    }

    @Test
    public void theHomeTilesShowTheSameTemperatureAndSnowAndOpenConditions() {
        launch();
        ViewGroup board = app.findViewById(R.id.scroller);
        List<String> tiles = Harness.texts(board);
        // Takes the tile texts from the "Weather" tile to the end of the board; the weather and
        // snow tiles show the same 7" of new snow.
        assertEquals(List.of("Weather", "Today", "Temp", "24°F", "New snow", "7\"", "Snow", "Base", "38\"", "New snow", "7\""),
                tiles.subList(tiles.indexOf("Weather"), tiles.size()));
        View weather = null;
        // There is no break, so weather ends up as the last child whose texts include "Weather".
        for (int i = 0; i < board.getChildCount(); i++) {
            if (Harness.texts(board.getChildAt(i)).contains("Weather")) weather = board.getChildAt(i);
        }
        // The weather tile's icon is the first forecast day's.
        assertEquals(AppSession.getInstance().forecastIcons[0], ((ImageView) weather.findViewById(R.id.icon0)).getDrawable());
        weather.findViewById(R.id.cell_item_button).performClick();
        Harness.pump(50);
        assertTrue(shownPage() instanceof ConditionsViewController);
    }

    @Test
    public void refreshFetchesTheFeedsAgainAtMostOnceAMinute() {
        launch();
        openConditions();
        // The new document only takes effect on a fetch. A tap within a minute of launch must
        // still show 24°F, which shows no fetch happened.
        server.serve(CONDITIONS, "<report><base_temp>30</base_temp></report>");
        shadowOf(app).clickMenuItem(R.id.refresh);
        Harness.pump(200);
        assertTrue(rows().contains("Base | Temperature | 24°F | Wind | 5 mph"));

        // A minute after the last fetch.
        AppSession.getInstance().lastRefresh = new Date(System.currentTimeMillis() - 61_000);
        int fetched = server.requests.size();
        shadowOf(app).clickMenuItem(R.id.refresh);
        // Waits for at least two requests beyond those already logged, then checks that the
        // conditions feed was among them.
        Harness.pumpUntil(() -> server.requests.size() >= fetched + 2);
        Harness.pump(100);
        assertTrue(server.requests.subList(fetched, server.requests.size()).contains("GET feeds.skiapp.example/alpine/conditions.xml"));
        // The new document has no base wind, so the row ends at "Wind".
        assertTrue(rows().contains("Base | Temperature | 30°F | Wind"));
    }

    @Test
    public void aValueMissingFromTheFeedsLeavesItsRowWithoutIt() {
        // This conditions document lacks base wind and base new snow. The forecast below has one
        // period with a maximum, an empty minimum, and no summary or icon.
        server.serve(CONDITIONS, "<report><base_temp>24</base_temp><base_depth>38</base_depth><summit_temp>15</summit_temp>"
                + "<summit_wind>22</summit_wind><summit_depth>61</summit_depth><summit_new_24h>7</summit_new_24h></report>");
        server.serve(FORECAST, "<dwml><data><time-layout><start-valid-time>2026-12-16T12:00:00Z</start-valid-time></time-layout>"
                + "<parameters><temperature><name>Daily Maximum Temperature</name><value>28</value></temperature>"
                + "<temperature><name>Daily Minimum Temperature</name><value/></temperature></parameters></data></dwml>");
        launch();
        openConditions();
        List<String> rows = rows();
        // No base wind, no base new snow (the summit's stands alone), no forecast summary, minimum or icon.
        assertEquals(List.of("Snow depth | Base | 38\" | Summit | 61\"", "New snow 24h | Base | Summit | 7\""), rows.subList(1, 3));
        assertEquals(List.of("Base | Temperature | 24°F | Wind", "Summit | Temperature | 15°F | Wind | 22 mph"), rows.subList(4, 6));
        // The day name still comes from the period's start time.
        assertTrue(rows.contains("Wednesday | Max: | 28°F | Min:"));
        assertNull(AppSession.getInstance().forecastIcon);
    }

    @Test
    public void metricUnitsShowTheImperialFeedInCelsiusCentimetresAndKilometres() {
        // Set before launch so the first render already uses metric. Values round to the nearest
        // unit: 38" × 2.54 = 96.52 gives 97 cm, 7" gives 17.78 and so 18 cm, (24 − 32) × 5/9 =
        // −4.44 gives −4°C, 5 mph × 1.609 = 8.05 gives 8 km/h, and 12°F gives −11.1 and so −11°C.
        AppPrefs.prefs.edit().putString("pref_units", "1").commit();
        launch();
        openConditions();
        List<String> rows = rows();
        assertEquals(List.of("Snow depth | Base | 97 cm | Summit | 155 cm", "New snow 24h | Base | 10 cm | Summit | 18 cm"),
                rows.subList(1, 3));
        assertEquals("Base | Temperature | -4°C | Wind | 8 km/h", rows.get(4));
        assertTrue(rows.contains("Wednesday | Snow Showers | Max: | -2°C | Min: | -11°C"));
    }

    /** Hands the session a conditions document of the given feed type, as the network cache does. */
    private static AppSession conditions(int feedType, String url, String document) {
        MainApplication.resortCode = feedType;
        AppSession session = AppSession.getInstance();
        session.onLoaded(document, url);
        return session;
    }

    private static String field(AppSession session, String key) {
        // Returns null when the document gave no value for the key.
        return session.fields.getString(key);
    }

    @Test
    public void eachConditionsFeedTypeReadsItsVendorShape() {
        launch();
        // Type 4 stores each reading's elements with the StationID appended. Humidity, though
        // present for station 12, is not kept, and conditionsTime takes the first reading's date
        // rather than the later one.
        AppSession s = conditions(4, CONDITIONS, "<r><Reading><StationID>12</StationID><ReadingDate>2026-12-16T07:00:00Z</ReadingDate>"
                + "<Temperature>20</Temperature><Humidity>80</Humidity></Reading><Reading><StationID>14</StationID>"
                + "<ReadingDate>2026-12-16T08:00:00Z</ReadingDate><WindSpeed>9</WindSpeed></Reading></r>");
        assertEquals("20", field(s, "Temperature_12"));
        assertEquals("9", field(s, "WindSpeed_14"));
        assertNull(field(s, "Humidity_12"));
        assertEquals(DateParser.parse("2026-12-16T07:00:00Z"), s.getDate("conditionsTime"));

        // With the snow report URL, the line break inside the value is dropped, so 4 and 2 read as
        // 42.
        s = conditions(4, "https://feeds.skiapp.example/alpine/snowreport12.xml", "<r><base>4\n2</base></r>");
        assertEquals("42", field(s, "base"));

        // Type 7 turns the icon path into the file name, lower-cased, with the hyphen made an
        // underscore and the extension dropped. The root's lastupdated attribute becomes snowTime.
        s = conditions(7, CONDITIONS, "<item lastupdated=\"2026-12-16T06:00:00Z\"><todayWeatherIcon>/icons/Partly-Cloudy.png"
                + "</todayWeatherIcon><temp>20</temp></item>");
        assertEquals("partly_cloudy", field(s, "todayWeatherIcon"));
        assertEquals("20", field(s, "temp"));
        assertEquals(DateParser.parse("2026-12-16T06:00:00Z"), s.getDate("snowTime"));

        // Type 8 keeps the location's snow24Hours and base attributes but not other. It reads the
        // comment element, and the root's updated attribute becomes conditionsTime.
        s = conditions(8, CONDITIONS, "<report updated=\"2026-12-16T05:00:00Z\"><location snow24Hours=\"3\" base=\"40\" "
                + "other=\"x\"/><comment>Groomed overnight</comment></report>");
        assertEquals("3", field(s, "snow24Hours"));
        assertEquals("40", field(s, "base"));
        assertNull(field(s, "other"));
        assertEquals("Groomed overnight", field(s, "comment"));
        assertEquals(DateParser.parse("2026-12-16T05:00:00Z"), s.getDate("conditionsTime"));

        // Type 9 names a depth nested in base or top with its parent as a prefix, while a
        // top-level depth keeps its plain name. lastupdated becomes snowTime.
        s = conditions(9, CONDITIONS, "<r><lastupdated>2026-12-16T04:00:00Z</lastupdated><base><depth>30</depth></base>"
                + "<top><depth>50</depth></top><depth>1</depth></r>");
        assertEquals("30", field(s, "base_depth"));
        assertEquals("50", field(s, "top_depth"));
        assertEquals("1", field(s, "depth"));
        assertEquals(DateParser.parse("2026-12-16T04:00:00Z"), s.getDate("snowTime"));

        // Type 11 gives elements under Base and Summit their parent as a prefix and skips the
        // MountainAreas content. FeedSavedTime becomes conditionsTime.
        s = conditions(11, CONDITIONS, "<r><FeedSavedTime>2026-12-16T03:00:00Z</FeedSavedTime><MountainAreas><Area>x</Area>"
                + "</MountainAreas><Temperature>20</Temperature><Base><Temperature>18</Temperature></Base><Summit><Temperature>12</Temperature>"
                + "</Summit></r>");
        assertEquals("20", field(s, "Temperature"));
        assertEquals("18", field(s, "Base_Temperature"));
        assertEquals("12", field(s, "Summit_Temperature"));
        assertNull(field(s, "Area"));
        assertEquals(DateParser.parse("2026-12-16T03:00:00Z"), s.getDate("conditionsTime"));

        // Type 15 keeps the location attributes and updated but ignores the comment element. Type
        // 20 below does the reverse for these two: it keeps the comment and ignores lifts.
        s = conditions(15, CONDITIONS, "<r><updated>2026-12-16T02:00:00Z</updated><location temperature=\"18\"/><comment>c</comment></r>");
        assertEquals("18", field(s, "temperature"));
        assertNull(field(s, "comment"));
        assertEquals(DateParser.parse("2026-12-16T02:00:00Z"), s.getDate("conditionsTime"));

        s = conditions(20, CONDITIONS, "<r><location depth=\"33\"/><comment>Fresh</comment><lifts>7</lifts></r>");
        assertEquals("33", field(s, "depth"));
        assertEquals("Fresh", field(s, "comment"));
        assertNull(field(s, "lifts"));

        // Type 23 stores each location attribute, the name included, with the location's name
        // appended.
        s = conditions(23, CONDITIONS, "<r><location name=\"Summit\" temperature=\"10\"/><updated>2026-12-16T01:00:00Z</updated></r>");
        assertEquals("10", field(s, "temperature_Summit"));
        assertEquals("Summit", field(s, "name_Summit"));
        assertEquals(DateParser.parse("2026-12-16T01:00:00Z"), s.getDate("conditionsTime"));

        // A vendor code without a format of its own reads every element, as the bundled resort's type 1 does.
        s = conditions(2, CONDITIONS, "<r><surface>Powder</surface></r>");
        assertEquals("Powder", field(s, "surface"));
    }

    @Test
    public void aFieldAfterAnAreaOfFieldsIsStoredUnderItsOwnName() {
        launch();
        // The area's children take its name as a prefix; the element after the area closes must
        // not.
        AppSession s = conditions(13, CONDITIONS, "<r><SummitArea><Temperature>12</Temperature></SummitArea>"
                + "<SnowDepth>80</SnowDepth></r>");
        assertEquals("12", field(s, "SummitArea_Temperature"));
        assertEquals("80", field(s, "SnowDepth"));
    }

    @Test
    public void eachForecastFeedTypeBuildsOneDayPerPeriod() {
        launch();
        // NWS: only the first time layout makes days; an error element ends the feed with no forecast.
        AppSession s = conditions(1, FORECAST, "<dwml><time-layout><start-valid-time>2026-12-16T12:00:00Z</start-valid-time>"
                + "</time-layout><time-layout><start-valid-time>2026-12-16T23:00:00Z</start-valid-time>"
                + "<start-valid-time>2026-12-17T23:00:00Z</start-valid-time></time-layout></dwml>");
        // The second layout's two start times add no days.
        assertEquals(1, s.forecasts.items.size());
        assertEquals("Wednesday", s.forecasts.getDictionary(0).getString("dayName"));
        s = conditions(1, FORECAST, "<dwml><error><h2>Bad request</h2></error></dwml>");
        assertEquals(0, s.forecasts.items.size());

        // Type 5 maps day_name, precis, temp_min_c and temp_max_c to dayName, summary, min and
        // max, and turns the .gif icon into a .png URL. It also stores uv from the conditions
        // element as a field and takes create_time as forecastTime.
        s = conditions(5, FORECAST, "<r><create_time>2026-12-16T06:00:00Z</create_time><conditions><uv>3</uv></conditions>"
                + "<forecast day=\"0\"><day_name>Today</day_name><temp_min_c>-8</temp_min_c><temp_max_c>-1</temp_max_c>"
                + "<precis>Snow</precis><icon filename=\"snow.gif\"/></forecast></r>");
        Dictionary day = s.forecasts.getDictionary(0);
        assertEquals("Today|Snow|-8|-1", day.getString("dayName") + "|" + day.getString("summary") + "|"
                + day.getString("min") + "|" + day.getString("max"));
        assertEquals("https://www.resort-four.example/images/weather/weather_icons/snow.png", day.getString("iconURL"));
        assertEquals("3", field(s, "uv"));
        assertEquals(DateParser.parse("2026-12-16T06:00:00Z"), s.getDate("forecastTime"));

        // Type 13 keeps only the day-0 forecast, dropping day 9, and builds the icon URL from the
        // icon number.
        s = conditions(13, FORECAST, "<r><forecast day=\"0\"><icon>17</icon></forecast><forecast day=\"9\"><precis>x</precis></forecast></r>");
        assertEquals(1, s.forecasts.items.size());
        assertEquals("https://www.resort-two.example/Portals/_default/Skins/ResortTwo/dist/icons/blue/17.png",
                s.forecasts.getDictionary(0).getString("iconURL"));

        // settings.put takes the value first and the key second. The area chosen here makes type
        // 19 read only the period of the area whose aac matches, so the first area's "No" is
        // ignored.
        s.settings.put("VIC_PT042", "forecastArea");
        s = conditions(19, FORECAST, "<r><area aac=\"VIC_PT001\"><forecast-period index=\"0\"><text type=\"precis\">No</text>"
                + "</forecast-period></area><area aac=\"VIC_PT042\"><forecast-period index=\"0\" start-time-local=\"2026-12-16T00:00:00Z\">"
                + "<element type=\"forecast_icon_code\">15</element><element type=\"air_temperature_minimum\">-5</element>"
                + "<text type=\"precis\">Snow</text></forecast-period></area></r>");
        assertEquals(1, s.forecasts.items.size());
        assertEquals("Snow", s.forecasts.getDictionary(0).getString("summary"));
        assertEquals("-5", s.forecasts.getDictionary(0).getString("min"));
        assertNotNull(s.forecastIcons[0]);

        // Type 24 reads the event's datetime attribute with this date pattern, and the day name
        // comes from that date; the symbol names a .gif icon.
        s.settings.put("yyyy-MM-dd HH:mm", "forecastDateFormat");
        s = conditions(24, FORECAST, "<r><event datetime=\"2026-12-17 09:00\" phrase=\"Sunny\" temperature_min=\"-3\" "
                + "temperature_max=\"4\" symbol=\"d000\"/></r>");
        day = s.forecasts.getDictionary(0);
        assertEquals("Thursday|Sunny|-3|4", day.getString("dayName") + "|" + day.getString("summary") + "|"
                + day.getString("min") + "|" + day.getString("max"));
        assertEquals("https://www.resort-one.example/downloads/weather/d000.gif", day.getString("iconURL"));
    }
}
