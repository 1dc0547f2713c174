package app.core2;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

import auth.AuthManager;
import okhttp3.Cache;
import okhttp3.OkHttpClient;
import plist.Dictionary;

/**
 * The manifest's Application: fills MainApplication's process state in start-up order, then
 * registers it for activity and process lifecycle callbacks.
 */
public final class ResortApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // instance first: fragments read its colours in field initializers.
        MainApplication app = new MainApplication(this);
        MainApplication.instance = app;
        MainApplication.appContext = getApplicationContext();
        MainApplication.appResources = getResources();
        MainApplication.resourcePackage = getPackageName();
        MainApplication.density = getResources().getDisplayMetrics().density;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            MainApplication.versionNumber = (int) info.getLongVersionCode();
            MainApplication.versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        MainApplication.appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        MainApplication.storageDir = getCacheDir();
        MainApplication.isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        MainApplication.urlScheme = MainApplication.getStringByName("app_urlScheme");
        // The resort offers Strava when the bundle holds the app's Strava client id.
        MainApplication.isStravaOffered = getResources().getIdentifier("strava_client_id", "string", getPackageName()) != 0;
        // Before any manager: they register receivers when they are built.
        MainApplication.localBroadcaster = LocalBroadcastManager.getInstance(this);
        MainApplication.connectivityManager = getSystemService(ConnectivityManager.class);
        MainApplication.connectivityManager.registerDefaultNetworkCallback(new NetworkStateCallback());
        // The one HTTP client of the app; resetSession evicts its cache.
        NetworkCache.client = new OkHttpClient.Builder()
                .cache(new Cache(new File(getCacheDir(), "http"), 10L * 1024 * 1024))
                .build();
        NetworkCache networkCache = new NetworkCache();
        networkCache.entries = new ArrayList<>();
        MainApplication.networkCache = networkCache;
        String config = AppPrefs.getString("configurationDictionary_1");
        AppUtils.useMetric = AppPrefs.getStringFlag("pref_units");
        MainApplication.configDictionary = config != null ? (Dictionary) AppUtils.parse(config) : new Dictionary();
        ResortSeasonState storage = new ResortSeasonState();
        storage.settings = (Dictionary) AppUtils.loadPlist(null, "Settings");
        MainApplication.storage = storage;
        storage.loadSeasonConfig();
        storage.loaded = true;
        MainApplication.analytics = FirebaseAnalytics.getInstance(this);
        MainApplication.authManager = new AuthManager();
        // The leaderboard API, which LeaderManager takes as its baseUrl.
        MainApplication.leaderboardUrl = "https://api.skiapp.example/api/v1/";
        MainApplication.checkArCore();
        // Registered before the first .appToForeground, which starts its feed check.
        NoticeManager.getInstance();
        registerActivityLifecycleCallbacks(app);
        // The process is already created, so this replays onCreate(owner) at once.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(app);
    }
}
