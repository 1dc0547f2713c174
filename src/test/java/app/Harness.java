package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;
import app.core2.AppPrefs;
import app.core2.MainApplication;
import app.core2.NetworkCache;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.activity.TabViewController;
import com.welriria.app.R;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import plist.Dictionary;
import server.StandInServer;

/** Starts the stand-in server and the app's launcher activity the way the app joins itself. */
final class Harness {
    static final String CONFIG_URL = "https://functions.skiapp.example/getResortConfig?resortId=alpine";

    /**
     * A stand-in server that every request of the app's HTTP client goes to. The app keeps its state in statics,
     * which outlive a test in Robolectric's class loader: the stored preferences and the configuration read from
     * them are emptied, as on a fresh install.
     */
    static StandInServer server() throws Exception {
        AppPrefs.prefs.edit().clear().commit();
        // A returning user of this version: the onboarding tour was shown at an earlier start.
        AppPrefs.putInt(MainApplication.versionNumber, "versionNumber");
        MainApplication.configDictionary = new Dictionary();
        StandInServer server = new StandInServer();
        NetworkCache.client = NetworkCache.client.newBuilder().addInterceptor(server.redirect()).build();
        return server;
    }

    static ActivityController<TabViewController> launch() {
        // On a device the manifest's providers start with the process: ProcessLifecycleOwnerInitializer the process
        // lifecycle (foreground and background events), androidx.startup's InitializationProvider WorkManager.
        // Robolectric creates no content providers, so the launch creates them.
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        if (started != RuntimeEnvironment.getApplication()) {
            // Each test is a new process: the libraries' singletons of the one before go first.
            started = RuntimeEnvironment.getApplication();
            clear(androidx.startup.AppInitializer.class, "sInstance");
            clear(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", "sDefaultInstance");
            Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        }
        ActivityController<TabViewController> controller = Robolectric.buildActivity(TabViewController.class).setup();
        pump(200);
        return controller;
    }

    /** Closes the app, so that the next launch in this JVM comes to the foreground again. */
    static void close(ActivityController<TabViewController> controller) {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** More, then the row of its list that reads title. */
    static void openFromMore(TabViewController app, String title) {
        ((BottomNavigationView) app.findViewById(R.id.bottomnav_bar)).setSelectedItemId(-1);
        pump(50);
        ListView list = app.findViewById(R.id.view_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(title)) {
                list.performItemClick(null, i, i);
                pump(100);
                return;
            }
        }
        throw new AssertionError("no page " + title + " in More");
    }

    /** The row of page's list that reads text. */
    static View row(Fragment page, String text) {
        RecyclerView rows = page.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + texts(rows));
    }

    /** A tap a second after the previous one (the lists ignore quicker taps). */
    static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        view.performClick();
        pump(100);
    }

    /** Lets network threads answer and runs what they posted to the main thread. */
    static void pump(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pumpUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts of the visible TextViews under view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lays a list out on a tall screen, so that each of its rows is bound, as scrolling down would. */
    static void layOutTall(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
    }

    /** The application whose process the manifest's androidx.startup provider was created in. */
    private static android.app.Application started;

    /** Sets the named static fields of type to null. */
    private static void clear(Class<?> type, String... fields) {
        try {
            for (String name : fields) {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The tracking engine and the event manager are process singletons that would outlive the test's application:
     * pages of earlier tests would still hear the app's events.
     */
    static void resetTracking() {
        clear(app.core2.AppContext.class, "instance");
        clear(LocalBroadcastManager.class, "mInstance");
        MainApplication.localBroadcaster = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        app.core.TaskDispatcher.instance = null;
    }
}
