/*
 * Walks the settings screen of the tab screen under Robolectric. Each test taps rows by title,
 * picks entries in list dialogs, and then checks the stored preference, the shown summary and the
 * value the app applies once settings are left. Before launch, the framework's cached preferences
 * for the package are replaced by AppPrefs.prefs, so the settings page and the app read and write
 * the same object. Tests also cover a season change that recreates the screen, and a refresh
 * interval time picker that moves in five-minute steps.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TimePicker;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.core2.AppContext;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.MainApplication;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;
import com.welriria.apis.RefreshIntervalDialog;
import com.welriria.apis.SettingsFragment;
import com.welriria.app.R;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StandInServer server;
    private ActivityController<TabViewController> controller;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        server = Harness.server();
        // This must run before launch, so the settings page picks up the replaced preferences
        // object when it opens them.
        shareAppPrefs();
        controller = Harness.launch();
        app = controller.get();
    }

    @After
    public void stop() {
        // The settings page listens to the preferences, which outlive this test.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * The app opens its preferences once per process (AppPrefs.prefs), while Robolectric makes a new application with
     * new framework preferences for every test: the framework's preference cache is pointed at the app's object, so
     * that the settings page writes where the app reads, as on a device.
     */
    @SuppressWarnings("unchecked")
    private static void shareAppPrefs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = context.getPackageName() + "_preferences";
        // Opening the preferences once creates the package's entry in the framework cache, so the
        // lookup below finds a map to put into.
        context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // The cache is a private static field of ContextImpl, reached through reflection.
        Field field = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        field.setAccessible(true);
        Map<String, Map<File, SharedPreferences>> cache = (Map<String, Map<File, SharedPreferences>>) field.get(null);
        // The entry for the preferences file now points at the app's object, replacing the one
        // just created.
        cache.get(context.getPackageName()).put(context.getSharedPreferencesPath(name), AppPrefs.prefs);
    }

    private SettingsFragment shownSettings() {
        Fragment shown = app.getSupportFragmentManager().findFragmentById(R.id.view_controller_fragment);
        return (SettingsFragment) shown;
    }

    private SettingsFragment openSettings() {
        shadowOf(app).clickMenuItem(R.id.menuSettingsScreen);
        Harness.pump(100);
        return shownSettings();
    }

    /** Taps the settings row whose title starts with title. */
    private void tapRow(String title) {
        RecyclerView list = shownSettings().getListView();
        // A 4000-pixel-tall layout lets the list create views for rows below a phone-sized screen,
        // since only laid-out rows are children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = Harness.texts(list.getChildAt(i));
            // Rows without text are skipped. A prefix match finds rows whose first text joins
            // title and summary, as in "Units:  Metric (m, km)".
            if (!texts.isEmpty() && texts.get(0).startsWith(title)) {
                list.getChildAt(i).performClick();
                Harness.pump(100);
                return;
            }
        }
        // The failure lists every row text, so a renamed row is easy to spot.
        throw new AssertionError("no row " + title + " in " + Harness.texts(list));
    }

    /** Picks entry index in the list dialog that a list row opened. */
    private void choose(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the entry at the given position, using the position as the item id; no row view
        // is needed.
        dialog.getListView().performItemClick(null, index, index);
        Harness.pump(100);
    }

    private void back() {
        // Popping the back stack leaves the current settings page, which is when the tests expect
        // changed values to be applied.
        app.getSupportFragmentManager().popBackStack();
        Harness.pump(100);
    }

    @Test
    public void theSettingsMenuOpensSettingsAndAUnitsChoiceIsKept() {
        openSettings();
        tapRow("Units");
        choose(1);
        assertEquals("1", AppPrefs.prefs.getString("pref_units", null));
        assertTrue(Harness.texts(shownSettings().getListView()).contains("Units:  Metric (m, km)"));
        // The new units are stored and shown but not yet in use; they take effect once settings
        // are left.
        assertFalse(AppUtils.useMetric);

        back();
        assertTrue(AppUtils.useMetric);
    }

    @Test
    public void theTrackingPageListsItsOptionsAndAStopTrackingChoiceIsKept() {
        openSettings();
        tapRow("Tracking");
        List<String> rows = Harness.texts(shownSettings().getListView());
        assertTrue(rows.toString(), rows.containsAll(List.of("Stop Tracking:  Never", "Auto-Pause:  Never", "Replay Speed:  5×")));

        tapRow("Stop Tracking");
        choose(1);
        assertEquals("1", AppPrefs.prefs.getString("pref_stoplogs", null));
        assertTrue(Harness.texts(shownSettings().getListView()).contains("Stop Tracking:  After 4 hours"));
        back();
        // Entry 1 means four hours, and the app's stop limit becomes 4 only after leaving
        // settings.
        assertEquals(4, AppContext.getInstance().stopLogs);
    }

    @Test
    public void aSeasonChangeSwitchesTheDataSetAndRecreatesTheScreen() {
        openSettings();
        tapRow("Season");
        choose(1);
        back();
        // Extra pumping lets the activity recreation after the season change finish.
        Harness.pump(200);

        assertTrue(MainApplication.storage.summer);
        // The recreated screen shows the summer pages.
        assertTrue(MainApplication.currentActivity != app);
        BottomNavigationView bar = MainApplication.currentActivity.findViewById(R.id.bottomnav_bar);
        // The third item of the bottom bar reads Trails in the summer set.
        assertEquals("Trails", bar.getMenu().getItem(2).getTitle().toString());
    }

    @Test
    public void aRefreshIntervalIsPickedInFiveMinuteStepsAndKept() {
        openSettings();
        tapRow("Refresh Intervals");
        List<String> rows = Harness.texts(shownSettings().getListView());
        assertTrue(rows.toString(), rows.contains("Lifts"));
        // Only some data sets get a refresh interval row: Lifts is listed, Parking is not.
        assertFalse(rows.toString(), rows.contains("Parking"));

        tapRow("Lifts");
        RefreshIntervalDialog dialog = (RefreshIntervalDialog) ShadowDialog.getLatestDialog();
        assertEquals("Lifts Refresh Interval", dialog.title);
        // The picker is a framework widget, so its id comes from the system resources.
        TimePicker picker = dialog.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        // The dialog opens at the stored interval of 5 minutes.
        assertEquals(5, picker.getMinute());
        picker.setMinute(6);
        // The picker snaps to five-minute steps. Moving from 5 to 6 goes up one step to 10.
        assertEquals(10, picker.getMinute());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.pump(100);

        // The stored interval is in milliseconds: 10 × 60,000 = 600,000.
        assertEquals(10 * 60_000L, AppPrefs.getRefreshInterval("pref_refreshLifts"));
        assertTrue(Harness.texts(shownSettings().getListView()).containsAll(List.of("Lifts", "10 min")));
    }

    @Test
    public void theIntervalStepsWrapAndNeverReachZero() {
        openSettings();
        tapRow("Refresh Intervals");
        tapRow("Lifts");
        RefreshIntervalDialog dialog = (RefreshIntervalDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        picker.setMinute(4);
        // With hour 0, stepping down from 5 to 4 stops at 5, so the interval never reaches zero.
        assertEquals(5, picker.getMinute());
        picker.setHour(1);
        picker.setMinute(4);
        // With hour 1, zero minutes is allowed, so 4 snaps down to 0.
        assertEquals(0, picker.getMinute());
        picker.setMinute(59);
        // Stepping down from 0 to 59 wraps to 55, and stepping up from 55 to 56 wraps back to 0.
        assertEquals(55, picker.getMinute());
        picker.setMinute(56);
        assertEquals(0, picker.getMinute());
    }
}
