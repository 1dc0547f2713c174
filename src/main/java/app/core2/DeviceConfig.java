/*
 * Manages the shared trail list: it loads the bundled season plist, flattens its trail groups, and
 * caches each trail's map paths as path values. It also counts the open and groomed trails.
 * refresh fetches the status feed through the network cache once the preference interval has
 * passed. onLoaded copies the feed's fields onto the bundled trails with the same name, or adopts
 * the feed's groups when there are no bundled trails. It then recounts, stamps lastUpdated and
 * broadcasts trailsUpdatedAction. reload resets the timestamps, so a season switch always fetches
 * again.
 */
package app.core2;

import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.Date;

import app.receiver.AppBroadcastReceiver;
import callbacks.LoadCallback;
import plist.BoolValue;
import plist.ConfigNumber;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;
import plist.PathValue;

/**
 * The trails manager: trail status and grooming, and the trail paths drawn on the trail maps. The
 * bundled Trails plist holds the trail groups and the feed "url"; the feed (plist or JSON:
 * {trailGroups|trails, updated}, groups, or trails) updates the trails it names.
 */
public final class DeviceConfig implements LoadCallback {
    public static DeviceConfig instance = null;

    /**
     * Fifteen minutes: 1000 × 60 × 15 = 900000 ms.
     */
    public static long INTERVAL_MS = 1000L * 60 * 15;

    public static final String trailsUpdatedAction = MainApplication.resourcePackage + ".trailsUpdated";

    // Per map index: the trail's "x,y:x,y" path string, and the PathValue cached from it.
    public static final String[] pathKeys = {"path", "path1", "path2", "path3", "path4", "path5"};
    /**
     * Parallel to pathKeys: index m reads pathKeys[m] and stores the parsed path under mapKeys[m].
     */
    public static final String[] mapKeys = {"mapPath0", "mapPath1", "mapPath2", "mapPath3", "mapPath4", "mapPath5"};

    /**
     * Shared stroke paints, 6 density-scaled pixels wide, that differ only in colour.
     */
    public static final Paint trailPaint = stroke(0xFF1E88E5);
    public static final Paint groomedPaint = stroke(0xFF43A047);
    public static final Paint closedPaint = stroke(0xFFE53935);

    public Dictionary settings;
    public DictionaryList trailGroups;
    public DictionaryList trailRuns;
    public int cellType;
    public boolean hideIcons;
    public Date lastUpdated;
    public Object trailStatus;
    public long lastStatusTime;
    public ConfigValue openTrails = new BoolValue(0L);
    public ConfigValue groomedTrails = new BoolValue(0L);

    private static Paint stroke(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * MainApplication.density);
        paint.setColor(color);
        return paint;
    }

    public DeviceConfig() {
        // Receiver kind 19 listens for foreground, network-on, token-renewal and season-switch
        // broadcasts.
        AppBroadcastReceiver appReceiver = new AppBroadcastReceiver(this, 19);
        IntentFilter intentFilter = new IntentFilter(".appToForeground");
        intentFilter.addAction(".networkOn");
        intentFilter.addAction(".appTokenRenewed");
        intentFilter.addAction(".switchSeason");
        MainApplication.localBroadcaster.registerReceiver(appReceiver, intentFilter);
        // reload must come first, because refresh reads settings and, with lastUpdated cleared, is
        // not held back by the interval.
        reload();
        // As CamManager: the first instance fetches at once.
        refresh(false);
    }

    public static DeviceConfig getInstance() {
        if (instance == null)
            instance = new DeviceConfig();
        return instance;
    }

    private void reload() {
        Dictionary plist = null;
        if (MainApplication.storage.summer) plist = (Dictionary) AppUtils.loadPlist(null, "Trails_summer");
        if (plist == null) plist = (Dictionary) AppUtils.loadPlist(null, "Trails");
        settings = plist != null ? plist : new Dictionary();
        trailGroups = settings.getList("trailGroups") != null ? settings.getList("trailGroups") : new DictionaryList(0);
        // The row layout, by name (trail_row) or as a layout id.
        cellType = settings.get("cellType") instanceof BoolValue ? settings.getInt("cellType")
                : MainApplication.appResources.getIdentifier(settings.getString("cellType"), "layout", MainApplication.resourcePackage);
        hideIcons = settings.getBoolean("hideIcons");
        // Clearing the timestamps makes the next refresh fetch whatever the interval.
        lastUpdated = null;
        trailStatus = null;
        collectTrails();
    }

    // Lists every trail, caches its map paths and counts the open and groomed ones.
    private void collectTrails() {
        trailRuns = new DictionaryList(64);
        int open = 0, groomed = 0;
        for (Dictionary group : trailGroups.items) {
            DictionaryList list = group.getList("groupTrails");
            if (list == null) continue;
            for (Dictionary trail : list.items) {
                // trailRuns flattens every group's trails in order; groups without "groupTrails"
                // add nothing.
                trailRuns.add(trail);
                for (int m = 0; m < pathKeys.length; m++) {
                    String p = trail.getString(pathKeys[m]);
                    // A path is parsed only while its map key is still empty, so collectTrails can
                    // run again after each feed update without reparsing.
                    if (p != null && trail.get(mapKeys[m]) == null) {
                        String[] pairs = p.split(":");
                        // "x,y:x,y" with two or more pairs becomes a line; a single pair becomes a
                        // point, and it is dropped when it is "{0,0}" or its x is 0.
                        if (pairs.length > 1) trail.put(new PathValue(pairs), mapKeys[m]);
                        else if (!"{0,0}".equals(p)) {
                            PointF point = AppUtils.toPoint(pairs[0]);
                            if (point.x != 0) trail.put(new PathValue(point), mapKeys[m]);
                        }
                    }
                }
                ConfigValue runStatus = trail.get("runStatus");
                // A trail with no runStatus counts as open, and only open trails can count as
                // groomed. For example, three trails with one closed and groomed leave open 2.
                if (runStatus == null || ((ConfigNumber) runStatus).boolValue()) {
                    open++;
                    if (trail.getInt("groomed") > 0) groomed++;
                }
            }
        }
        openTrails = new BoolValue((long) open);
        groomedTrails = new BoolValue((long) groomed);
    }

    /**
     * Starts a feed load when forced or when the refresh interval has passed; true when one started.
     */
    public boolean refresh(boolean force) {
        String url = settings.getString("url");
        if (url == null || !MainApplication.isNetworkAvailable()) return false;
        long interval = AppPrefs.getRefreshInterval("pref_refreshTrails");
        // Not forced, with a 15-minute interval and lastUpdated at 10:00, a call at 10:10 returns
        // false; once lastUpdated is null, nothing blocks the load.
        if (!force && lastUpdated != null && System.currentTimeMillis() < lastUpdated.getTime() + interval) return false;
        // When forced, 0 is passed in place of the interval.
        MainApplication.networkCache.load(this, url, settings.getDictionary("headers"), force ? 0L : interval);
        return true;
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
        String updated = null;
        // The feed may be a bare list, or a dictionary with "trailGroups" or "trails" and an
        // optional "updated"; other shapes stop here, leaving lastUpdated as it was.
        if (root instanceof DictionaryList) feed = (DictionaryList) root;
        else if (root instanceof Dictionary) {
            feed = ((Dictionary) root).getList("trailGroups");
            if (feed == null) feed = ((Dictionary) root).getList("trails");
            updated = ((Dictionary) root).getString("updated");
        }
        if (feed == null) return;

        DictionaryList feedTrails = new DictionaryList(64);
        // Group entries are flattened into their trails, while plain trail entries are taken as
        // they are.
        for (Dictionary item : feed.items) {
            if (item.getList("groupTrails") != null) {
                for (Dictionary t : item.getList("groupTrails").items) feedTrails.add(t);
            } else feedTrails.add(item);
        }
        if (trailRuns.items.isEmpty() && feed.items.size() > 0 && feed.getDictionary(0).getList("groupTrails") != null) {
            // Without bundled trails the feed's groups are shown as they come.
            trailGroups = feed;
        } else {
            for (Dictionary trail : trailRuns.items) {
                for (Dictionary f : feedTrails.items) {
                    String name = f.getString("name");
                    if (name != null && name.equals(trail.getString("name"))) {
                        // Every key of a feed trail overwrites the bundled trail's value; trails
                        // are matched only by equal non-null names, and if two feed trails share a
                        // name, the later one wins.
                        for (String k : f.keys()) trail.put(f.get(k), k);
                    }
                }
            }
        }
        // Recounting picks up runStatus and groomed values from the feed, and new paths are parsed
        // for any map key still empty.
        collectTrails();
        lastUpdated = updated != null ? DateParser.parse(updated) : new Date();
        // An "updated" string that cannot be parsed falls back to the current time.
        if (lastUpdated == null) lastUpdated = new Date();
        // The server's own string is kept when present; otherwise the Date is kept.
        trailStatus = updated != null ? updated : lastUpdated;
        MainApplication.sendEvent(trailsUpdatedAction);
    }

    @Override
    public void onLoadFailed() {
        // lastUpdated is left unchanged, so the next refresh call can try again.
        MainApplication.showSpinner(null);
        MainApplication.showToast(0, "Unable to update trail status");
    }
}
