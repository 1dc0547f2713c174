package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.DateParser;
import app.core2.MainApplication;
import com.welriria.activity.TabViewController;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final long HOUR = 3_600_000L;
    static final String CONFIG = "{\"endDate\":\"2031-04-30T00:00:00Z\",\"enableUpdate\":false,"
            + "\"updateConfig\":{\"appVersionAndroid\":0,\"minOSVersionAndroid\":26,\"headline\":\"\",\"message\":\"\"}}";
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = Harness.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private long configRequests() {
        return server.requests.stream().filter(r -> r.contains("getResortConfig")).count();
    }

    @Test
    public void startFetchesAndKeepsTheResortConfiguration() {
        server.serve(Harness.CONFIG_URL, CONFIG);
        Harness.launch();
        Harness.pumpUntil(() -> AppPrefs.getString("configurationDictionary_1") != null);

        assertTrue(MainApplication.storage.loaded);
        assertEquals("Alpine Resort", MainApplication.storage.getResortName());
        assertEquals("2031-04-30T00:00:00Z", MainApplication.configDictionary.getString("endDate"));
        assertTrue(AppPrefs.getString("configurationDictionary_1").contains("2031-04-30"));
        assertTrue(AppUtils.isSameDay(null, AppPrefs.getDate("configurationValidDate_1")));
    }

    @Test
    public void configurationIsReusedTheSameDayAndFetchedAgainTheNextDay() {
        server.serve(Harness.CONFIG_URL, CONFIG);
        AppPrefs.putDate("configurationValidDate_1", null);
        ActivityController<TabViewController> app = Harness.launch();
        assertEquals(0, configRequests());

        AppPrefs.putDate("configurationValidDate_1", new Date(System.currentTimeMillis() - 24 * HOUR));
        app.pause().resume();
        Harness.pumpUntil(() -> MainApplication.configDictionary.getString("endDate") != null);
        assertEquals(1, configRequests());
        assertEquals("2031-04-30T00:00:00Z", MainApplication.configDictionary.getString("endDate"));
    }

    @Test
    public void theOldConfigurationStaysWhenTheServerHasNone() {
        server.serve(Harness.CONFIG_URL, CONFIG);
        ActivityController<TabViewController> app = Harness.launch();
        Harness.pumpUntil(() -> MainApplication.configDictionary.getString("endDate") != null);

        server.remove(Harness.CONFIG_URL);
        AppPrefs.putDate("configurationValidDate_1", new Date(System.currentTimeMillis() - 24 * HOUR));
        app.pause().resume();
        Harness.pumpUntil(() -> configRequests() == 2 && MainApplication.configCall == null);
        assertEquals(2, configRequests());
        assertEquals("2031-04-30T00:00:00Z", MainApplication.configDictionary.getString("endDate"));
        assertTrue(AppPrefs.getString("configurationDictionary_1").contains("2031-04-30"));
    }

    @Test
    public void theAppAuthTokenIsReusedWithinADay() {
        AppPrefs.putString2("appAuthToken", "kept");
        AppPrefs.putString2("appAuthTokenDate", DateParser.format(new Date(System.currentTimeMillis() - 23 * HOUR)));
        AtomicBoolean answered = new AtomicBoolean();
        MainApplication.refreshAuthToken(false, (result, error) -> answered.set(true));
        assertTrue(answered.get());
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("/auth")));

        AppPrefs.putString2("appAuthTokenDate", DateParser.format(new Date(System.currentTimeMillis() - 25 * HOUR)));
        MainApplication.refreshAuthToken(false, null);
        Harness.pumpUntil(() -> !"kept".equals(AppPrefs.getString("appAuthToken")));
        assertTrue(server.requests.contains("POST api.skiapp.example/api/v1/auth?app_id=alpine&auth_id=" + MainApplication.userId));
        assertNotEquals("kept", AppPrefs.getString("appAuthToken"));
    }
}
