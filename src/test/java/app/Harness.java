package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.core2.AppPrefs;
import app.core2.MainApplication;
import app.core2.NetworkCache;
import com.welriria.activity.TabViewController;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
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
        AppPrefs.putInt2(MainApplication.versionNumber, "versionNumber");
        MainApplication.configDictionary = new Dictionary();
        StandInServer server = new StandInServer();
        NetworkCache.client = NetworkCache.client.newBuilder().addInterceptor(server.redirect()).build();
        return server;
    }

    static ActivityController<TabViewController> launch() {
        ActivityController<TabViewController> controller = Robolectric.buildActivity(TabViewController.class).setup();
        pump(200);
        return controller;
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
}
