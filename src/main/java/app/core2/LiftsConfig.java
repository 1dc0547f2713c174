/*
 * Loads the season's bundled lift plist, flattens its sections into one list of lifts, and merges
 * a fetched feed into those lift dictionaries by masterID or name. The constructor registers for
 * foreground, network, token and season broadcasts, reads the bundle and starts a first load.
 * Later refresh calls are throttled by the user's refresh interval against lastUpdated. onLoaded
 * parses the reply, merges it, recounts open lifts into openLifts and sends updatedAction.
 */
package app.core2;

import android.content.IntentFilter;
import android.graphics.PointF;

import java.util.Date;

import app.receiver.AppBroadcastReceiver;
import callbacks.LoadCallback;
import core.MapPoint;
import okhttp3.Request;
import plist.BoolValue;
import plist.ConfigNumber;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;

/**
 * Lift status and wait times. The bundled Lifts plist holds the lifts (map lines, details) and the
 * feed "url"; the feed (plist or JSON: sections, a lifts list, or {sections|lifts}) updates status,
 * hours, wait times and messages of the lifts it names, which are then marked inFeed.
 */
public final class LiftsConfig implements LoadCallback {
    public static LiftsConfig instance = null;

    public static long INTERVAL_MS = 1000L * 60 * 5;

    public static final String updatedAction = MainApplication.resourcePackage + ".liftsUpdated";

    // By status: 0 closed, 1 open, 2 on hold, 3 scheduled, 4 expected, 5 closed for the day.
    public static final String[] statusNames = {"Closed", "Open", "On Hold", "Scheduled", "Expected", "Closed for the Day"};
    /**
     * Indexed like statusNames, so a status number picks both its label and its ARGB colour.
     */
    public static final int[] statusColors = {0xFFD32F2F, 0xFF388E3C, 0xFFFBC02D, 0xFF1976D2, 0xFF757575, 0xFFD32F2F};

    public static String titleOverride;
    /**
     * The number of lifts with status 1, rebuilt by every collectLifts pass.
     */
    public static ConfigValue openLifts = new BoolValue(0L);

    public Dictionary settings;
    public Dictionary config;
    public DictionaryList sections;
    public DictionaryList lifts;
    public DictionaryList detailKeys;
    public boolean siUnits;
    public Date lastUpdated;

    public boolean waitTimesEnabled = true;
    public Date waitTimesCheckDate;

    public LiftsConfig() {
        // Receiver kind 14 routes the registered broadcasts back to this instance.
        AppBroadcastReceiver appReceiver = new AppBroadcastReceiver(this, 14);
        IntentFilter intentFilter = new IntentFilter(".appToForeground");
        intentFilter.addAction(".networkOn");
        intentFilter.addAction(".appTokenRenewed");
        intentFilter.addAction(".switchSeason");
        MainApplication.localBroadcaster.registerReceiver(appReceiver, intentFilter);
        // Must run before refresh, because refresh reads "url" and "headers" from settings, which
        // are null until then.
        reload();
        // As CamManager: the first instance fetches at once.
        refresh(false);
    }

    public static LiftsConfig getInstance() {
        if (instance == null)
            instance = new LiftsConfig();
        return instance;
    }

    private void reload() {
        Dictionary plist = null;
        // In summer the Lifts_summer bundle is preferred, with Lifts as the fallback when it is
        // missing.
        if (MainApplication.storage.summer) plist = (Dictionary) AppUtils.loadPlist(null, "Lifts_summer");
        if (plist == null) plist = (Dictionary) AppUtils.loadPlist(null, "Lifts");
        settings = plist != null ? plist : new Dictionary();
        // Without a "config" dictionary, the whole bundle serves as config.
        config = settings.getDictionary("config") != null ? settings.getDictionary("config") : settings;
        sections = settings.getList("sections") != null ? settings.getList("sections") : new DictionaryList(0);
        detailKeys = settings.getList("detailKeys") != null ? settings.getList("detailKeys")
                : new DictionaryList(new plist.ConfigNumber("status"), new plist.ConfigNumber("times"));
        siUnits = settings.getBoolean("SIUnits");
        titleOverride = settings.getString("titleOverride");
        // Clearing lastUpdated lets the next refresh(false) fetch at once, as switchSeason relies
        // on.
        lastUpdated = null;
        collectLifts();
    }

    /**
     * Rebuilds lifts from the current sections on every call, so it also picks up sections
     * replaced from the feed. resolve runs each time but converts only values that are still raw.
     */
    private void collectLifts() {
        lifts = new DictionaryList(32);
        int open = 0;
        for (Dictionary section : sections.items) {
            DictionaryList list = section.getList("lifts");
            if (list == null) continue;
            for (Dictionary lift : list.items) {
                lifts.add(lift);
                resolve(lift);
                if (lift.getInt("status") == 1) open++;
            }
        }
        openLifts = new BoolValue((long) open);
    }

    // The bundle names the lift icon (liftImage) and gives the line's ends as "{x, y}" grid points.
    private static void resolve(Dictionary lift) {
        // After the name is replaced by its drawable id as a BoolValue, this test fails, so the
        // lookup happens once per lift.
        if (lift.get("liftImage") != null && !(lift.get("liftImage") instanceof BoolValue))
            lift.put(new BoolValue((long) MainApplication.getDrawableId(lift.getString("liftImage"))), "liftImage");
        for (String key : new String[]{"basePoint", "topPoint"}) {
            // Only a raw "{x, y}" value passes; once it is replaced by a MapPoint it is skipped on
            // later passes. x is stored as latitude and y as longitude.
            if (lift.get(key) instanceof ConfigNumber && !(lift.get(key) instanceof BoolValue)) {
                PointF p = AppUtils.toPoint(lift.getString(key));
                MapPoint point = new MapPoint();
                point.latitude = p.x;
                point.longitude = p.y;
                lift.put(point, key);
            }
        }
    }

    /**
     * Starts a feed load when forced or when the refresh interval has passed; true when one started.
     */
    public boolean refresh(boolean force) {
        String url = settings.getString("url");
        // With no feed url or no network, nothing starts and false is returned.
        if (url == null || !MainApplication.isNetworkAvailable()) return false;
        long interval = AppPrefs.getRefreshInterval("pref_refreshLifts");
        // For example, with an interval of 300000 ms, a non-forced call within five minutes of
        // lastUpdated returns false.
        if (!force && lastUpdated != null && System.currentTimeMillis() < lastUpdated.getTime() + interval) return false;
        checkWaitTimes(interval);
        // A forced refresh passes 0 to the cache instead of the interval.
        MainApplication.networkCache.load(this, url, settings.getDictionary("headers"), force ? 0L : interval);
        return true;
    }

    // The wait-time switch ({"disable_wait_times": bool}) is read with the app token.
    private void checkWaitTimes(long interval) {
        String url = settings.getString("waitTimesURL");
        // The switch is checked at most once per interval; the reply goes to RequestCallback kind
        // 2.
        if (url != null && (waitTimesCheckDate == null || System.currentTimeMillis() > waitTimesCheckDate.getTime() + interval)) {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.header("Authorization", "Bearer " + AppPrefs.getString("appAuthToken"));
            NetworkCache.fetch(builder.build(), new RequestCallback(this, 2));
        }
    }

    public void switchSeason() {
        reload();
        refresh(false);
    }

    @Override
    public void onLoaded(String data, String url) {
        MainApplication.showSpinner(null);
        ConfigValue root = (ConfigValue) AppUtils.parse(data);
        DictionaryList feed = null;
        // The root may be a bare list, or a dictionary in which "sections" is tried before
        // "lifts".
        if (root instanceof DictionaryList) feed = (DictionaryList) root;
        else if (root instanceof Dictionary) {
            feed = ((Dictionary) root).getList("sections");
            if (feed == null) feed = ((Dictionary) root).getList("lifts");
        }
        // An unrecognized reply leaves lifts, openLifts and lastUpdated unchanged and sends no
        // event.
        if (feed == null) return;

        // The feed may list sections of lifts or the lifts themselves.
        DictionaryList feedLifts = new DictionaryList(32);
        for (Dictionary item : feed.items) {
            if (item.getList("lifts") != null) {
                for (Dictionary l : item.getList("lifts").items) feedLifts.add(l);
            } else feedLifts.add(item);
        }
        // When the bundle has no lifts, the feed is adopted: it is taken as sections if its first
        // item has a "lifts" list, otherwise it is wrapped in one "Lifts" section.
        if (lifts.items.isEmpty()) {
            // Without bundled lifts the feed's sections are shown as they come.
            sections = feed.items.size() > 0 && feed.getDictionary(0).getList("lifts") != null ? feed : new DictionaryList(fromFeed(feed));
        }
        // Picks up any sections just adopted from the feed; in that case each feed lift matches
        // itself during the merge.
        collectLifts();
        for (Dictionary lift : lifts.items) {
            for (Dictionary f : feedLifts.items) {
                // masterID wins over name on both sides, and a feed item with neither never
                // matches. For example, feed {name: "Gondola", status: 1} updates a bundled lift
                // named Gondola only if that lift has no masterID.
                String id = f.getString("masterID") != null ? f.getString("masterID") : f.getString("name");
                String key = lift.getString("masterID") != null ? lift.getString("masterID") : lift.getString("name");
                if (id != null && id.equals(key)) {
                    for (String k : f.keys()) {
                        // Every feed key overwrites the lift's value, except waitTime while wait
                        // times are disabled.
                        if (!k.equals("waitTime") || waitTimesEnabled) lift.put(f.get(k), k);
                    }
                    // Also drops any waitTime left by the bundle or an earlier feed.
                    if (!waitTimesEnabled) lift.remove("waitTime");
                    lift.put(Boolean.TRUE, "inFeed");
                }
            }
        }
        // Recounts openLifts with the merged statuses.
        collectLifts();
        lastUpdated = new Date();
        MainApplication.sendEvent(updatedAction);
    }

    private static Dictionary fromFeed(DictionaryList feedLifts) {
        Dictionary section = new Dictionary();
        // Dictionary.put takes the value first and the key second.
        section.put("Lifts", "groupName");
        section.put(feedLifts, "lifts");
        return section;
    }

    @Override
    public void onLoadFailed() {
        MainApplication.showSpinner(null);
        MainApplication.showToast(0, "Unable to update lift status");
    }
}
