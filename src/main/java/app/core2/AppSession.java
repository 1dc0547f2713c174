/*
 * Loads a conditions template from a bundled plist, using the summer variant when storage is in
 * summer mode, and fetches the conditions and forecast XML feeds through the network cache. A SAX
 * handler parses each feed into the shared parse-state dictionaries, and resolve copies those feed
 * values into every template entry that names one. The lift and trail counts are added on top.
 * reload must run before any feed arrives, because it resets the parse state and the last refresh
 * time. onLoaded resets only the state of the feed it is reading, so each feed's values survive
 * the other's reply. The format methods convert the resolved values to the user's units for
 * display.
 */
package app.core2;

import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import app.receiver.AppBroadcastReceiver;
import callbacks.LoadCallback;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;

/**
 * "ConditionsManager": snow report, weather and forecast. The bundled Conditions plist (settings)
 * names the feeds ("url", "forecastURL") and holds the "conditions" template: areas, textSets,
 * "current" values, "status" counts, "bulletin", "alert" and display pages, whose entries name a
 * feed field in "sourceKey". ForecastXmlHandler reads the feeds into fields and forecasts; each
 * entry then gets its field as "value". sourceKeys starting with "internal" are counted from the
 * lift and trail data instead.
 */
public final class AppSession implements LoadCallback {
    /**
     * Singleton, created lazily by getInstance.
     */
    public static AppSession instance = null;

    /**
     * Thirty minutes: 1000 × 60 × 30 = 1,800,000 ms.
     */
    public static long INTERVAL_MS = 1000L * 60 * 30;

    public static final String dataUpdatedAction = MainApplication.resourcePackage + ".conditionsUpdated";
    public static final String FORECAST_UPDATED_ACTION = MainApplication.resourcePackage + ".forecastRowUpdated";

    // Forecast icon drawables by icon code (code 1 is index 0).
    public static final String[] iconNames = {"wx_sunny", "wx_clear", "wx_partly_cloudy", "wx_cloudy", "wx_cloudy",
            "wx_haze", "wx_haze", "wx_light_rain", "wx_wind", "wx_fog", "wx_showers", "wx_rain", "wx_dust", "wx_frost",
            "wx_snow", "wx_storm", "wx_light_showers", "wx_heavy_showers", "wx_cyclone"};

    /**
     * The whole loaded plist; its "conditions" template is never changed, because resolve works on
     * a copy.
     */
    public Dictionary settings;
    /**
     * The resolved copy of the template. currentValues and statusValues point into it and are
     * replaced together each time resolve runs.
     */
    public Dictionary conditions;
    public Dictionary currentValues;
    public Dictionary statusValues;
    public DictionaryList forecasts = new DictionaryList(0);
    public Drawable[] forecastIcons;
    public Drawable forecastIcon;
    public String alertMessage;
    public AnimationDrawable alertAnimation;
    public Date lastRefresh;

    // Parse state of the feed being read (see ForecastXmlHandler).
    public String url;
    public String forecastUrl;
    public String currentText;
    public Dictionary currentForecast;
    public Dictionary fields = new Dictionary();
    public Dictionary header = new Dictionary();
    public Dictionary updated = new Dictionary();
    public Dictionary status = new Dictionary();
    /**
     * Number of forecast days kept; reload sets it to 7 when the plist has no dayLimit.
     */
    public int dayLimit;
    /**
     * Locale.US keeps parsing the same on every device locale.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    public AppSession() {
        // The receiver, of kind 9, is registered on the local broadcaster for foregrounding,
        // season switches and lift and trail updates.
        AppBroadcastReceiver appReceiver = new AppBroadcastReceiver(this, 9);
        IntentFilter intentFilter = new IntentFilter(".appToForeground");
        intentFilter.addAction(".switchSeason");
        intentFilter.addAction(LiftsConfig.updatedAction);
        intentFilter.addAction(DeviceConfig.trailsUpdatedAction);
        MainApplication.localBroadcaster.registerReceiver(appReceiver, intentFilter);

        // The animation must exist before reload, which adds frames to it only while it is still
        // empty.
        alertAnimation = new AnimationDrawable();
        reload();
        // As CamManager: the first instance fetches at once.
        refresh(false);
    }

    public static AppSession getInstance() {
        if (instance == null)
            instance = new AppSession();
        return instance;
    }

    private void reload() {
        Dictionary plist = null;
        // With no summer plist the base one is used. With neither, settings is empty, no URL is
        // found, and refresh never fetches.
        if (MainApplication.storage.summer) plist = (Dictionary) AppUtils.loadPlist(null, "Conditions_summer");
        if (plist == null) plist = (Dictionary) AppUtils.loadPlist(null, "Conditions");
        settings = plist != null ? plist : new Dictionary();
        forecastUrl = settings.getString("forecastURL");
        dayLimit = settings.map.containsKey("dayLimit") ? settings.getInt("dayLimit") : 7;
        DictionaryList frames = settings.getList("alertFrames");
        // Frames are added only on the first load. A later reload after a season switch keeps the
        // first frames, each shown for 500 ms in a loop.
        if (frames != null && alertAnimation.getNumberOfFrames() == 0) {
            for (int i = 0; i < frames.items.size(); i++) {
                Drawable frame = MainApplication.getDrawableByName(frames.get(i).toString());
                if (frame != null) alertAnimation.addFrame(frame, 500);
            }
            alertAnimation.setOneShot(false);
        }
        // Old feed data is dropped so a season switch shows no stale values. lastRefresh becomes
        // null, so the next refresh(false) fetches regardless of the interval.
        fields = new Dictionary();
        updated = new Dictionary();
        status = new Dictionary();
        header = new Dictionary();
        forecasts = new DictionaryList(0);
        forecastIcons = null;
        forecastIcon = null;
        lastRefresh = null;
        resolve();
    }

    // A fresh copy of the template with every sourceKey entry given its feed value.
    private void resolve() {
        Dictionary template = settings.getDictionary("conditions");
        // Working on a copy lets the unchanged template be filled again after every feed.
        Dictionary resolved = template != null ? template.copy() : new Dictionary();
        // These containers always exist afterwards, so currentValues, statusValues and summaryText
        // never see a missing dictionary.
        if (resolved.getList("areas") == null) resolved.put(new DictionaryList(0), "areas");
        if (resolved.getList("textSets") == null) resolved.put(new DictionaryList(0), "textSets");
        if (resolved.getDictionary("current") == null) resolved.put(new Dictionary(), "current");
        if (resolved.getDictionary("status") == null) resolved.put(new Dictionary(), "status");
        Dictionary counts = resolved.getDictionary("status");
        // The three counts are created as internal entries when the template lacks them, so
        // putInternal always has somewhere to write.
        for (String key : new String[]{"trailsOpen", "trailsGroomed", "liftsOpen"}) {
            if (counts.getDictionary(key) == null) {
                Dictionary d = new Dictionary();
                d.put("internal", "sourceKey");
                counts.put(d, key);
            }
        }
        // Feed values are filled in first, and the internal counts are then applied over the
        // result.
        fill(resolved);
        // Counts from the lift and trail managers, when they exist, stand in for internal entries.
        if (LiftsConfig.instance != null) putInternal(counts.getDictionary("liftsOpen"), LiftsConfig.openLifts);
        if (DeviceConfig.instance != null) {
            putInternal(counts.getDictionary("trailsOpen"), DeviceConfig.instance.openTrails);
            putInternal(counts.getDictionary("trailsGroomed"), DeviceConfig.instance.groomedTrails);
        }
        conditions = resolved;
        currentValues = resolved.getDictionary("current");
        statusValues = counts;
        Dictionary alert = resolved.getDictionary("alert");
        alertMessage = alert != null && alert.getString("value") != null && !alert.getString("value").trim().isEmpty()
                ? alert.getString("value") : null;
    }

    private static void putInternal(Dictionary entry, ConfigValue value) {
        // An entry that already holds a value from a feed-backed sourceKey keeps it. The count is
        // written only when there is no value yet or the sourceKey starts with internal.
        if (!entry.map.containsKey("value") || entry.getString("sourceKey") != null && entry.getString("sourceKey").startsWith("internal"))
            entry.put("value", value);
    }

    private void fill(ConfigValue node) {
        if (node instanceof Dictionary) {
            Dictionary d = (Dictionary) node;
            String key = d.getString("sourceKey");
            // A sourceKey with no parsed field leaves the entry's template value in place. The
            // walk then descends into every child, so entries nested in areas, textSets or pages
            // are reached.
            if (key != null && !key.startsWith("internal") && fields.get(key) != null) d.put(fields.get(key), "value");
            for (String k : d.keys()) fill(d.get(k));
        } else if (node instanceof DictionaryList) {
            DictionaryList l = (DictionaryList) node;
            for (int i = 0; i < l.items.size(); i++) fill(l.get(i));
        }
    }

    /**
     * Loads the conditions and forecast feeds when forced or when the refresh interval has passed.
     */
    public void refresh(boolean force) {
        String feedUrl = settings.getString("url");
        // Because && binds tighter than ||, this returns when neither URL is set, or at any time
        // when the network is down.
        if (feedUrl == null && forecastUrl == null || !MainApplication.isNetworkAvailable()) return;
        long interval = AppPrefs.getRefreshInterval("pref_refreshConditions");
        // Example: with a 30-minute interval and the last refresh at 10:00, a call to
        // refresh(false) at 10:20 returns without loading anything.
        if (!force && lastRefresh != null && System.currentTimeMillis() < lastRefresh.getTime() + interval) return;
        // A forced load passes 0 instead of the interval. Each feed answers separately through
        // onLoaded with its own URL.
        if (feedUrl != null) MainApplication.networkCache.load(this, feedUrl, settings.getDictionary("headers"), force ? 0L : interval);
        if (forecastUrl != null) MainApplication.networkCache.load(this, forecastUrl, settings.getDictionary("headers"), force ? 0L : interval);
    }

    /**
     * A user refresh runs at most once a minute; true when one started (the caller shows the spinner).
     */
    public boolean canRefresh(boolean user) {
        if (!MainApplication.isNetworkAvailable()) return false;
        // Example: with the last refresh at 10:00:30, a tap at 10:01:00 returns false and starts
        // nothing.
        if (lastRefresh != null && System.currentTimeMillis() < lastRefresh.getTime() + 60000L) return false;
        refresh(true);
        return true;
    }

    public void switchSeason() {
        // reload clears the values, the event lets views redraw empty, and refresh then fetches
        // because lastRefresh is null.
        reload();
        MainApplication.sendEvent(dataUpdatedAction);
        refresh(false);
    }

    @Override
    public void onLoaded(String data, String feedUrl) {
        MainApplication.showSpinner(null);
        url = feedUrl;
        // The feed is told apart by its URL alone; a URL equal to forecastUrl is read as the
        // forecast.
        boolean forecast = feedUrl.equals(forecastUrl);
        if (forecast) {
            forecasts = new DictionaryList(dayLimit);
            // At least one slot is kept even when dayLimit is 0.
            forecastIcons = new Drawable[Math.max(dayLimit, 1)];
            forecastIcon = null;
            header = new Dictionary();
        } else {
            fields = new Dictionary();
            updated = new Dictionary();
            status = new Dictionary();
        }
        // Clears the handler's per-element text capture and the forecast being built.
        currentText = null;
        currentForecast = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handler reads element local names.
            factory.setNamespaceAware(true);
            XMLReader xr = factory.newSAXParser().getXMLReader();
            // external entities are never resolved
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            xr.setContentHandler(new ForecastXmlHandler(this));
            xr.parse(new InputSource(new StringReader(data)));
        } catch (SAXException e) {
            // "__DataDone" ends a feed early on purpose.
            if (!"__DataDone".equals(e.getMessage())) {
                e.printStackTrace();
                // After a parse failure resolve is not run, so conditions keeps the earlier
                // values. lastRefresh is also left unchanged, so the next refresh(false) tries
                // again.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (forecast) {
            SimpleDateFormat day = new SimpleDateFormat("EEEE", Locale.US);
            while (forecasts.items.size() > dayLimit) forecasts.remove(forecasts.items.size() - 1);
            for (int i = 0; i < forecasts.items.size(); i++) {
                Dictionary f = forecasts.getDictionary(i);
                // A missing day name is derived from the time, e.g. a time on a Saturday gives
                // "Saturday".
                if (f.getString("dayName") == null && f.getDate("time") != null) f.put(day.format(f.getDate("time")), "dayName");
                // An icon is fetched only for a slot that is still empty and inside the array. The
                // callback gets the index so the icon lands in its own row.
                if (f.getString("iconURL") != null && i < forecastIcons.length && forecastIcons[i] == null)
                    NetworkCache.fetchUrl(f.getString("iconURL"), new IconLoadCallback(this, i));
            }
        } else {
            // Only the conditions feed feeds the template; forecast rows are read straight from
            // forecasts.
            resolve();
        }
        lastRefresh = new Date();
        MainApplication.sendEvent(dataUpdatedAction);
    }

    @Override
    public void onLoadFailed() {
        // lastRefresh is not updated here, so the next refresh is not held back by the interval.
        MainApplication.showSpinner(null);
    }

    public void addField(String value, String key) {
        // A null value or key is ignored. Values are trimmed, so " 12 " is stored as "12".
        if (value != null && key != null) fields.put(value.trim(), key);
    }

    /**
     * Opts the element in for text capture.
     */
    public static void handleTag(AppSession report, String tag) {
        // The empty string marks that the element's text should be collected.
        report.currentText = "";
    }

    /**
     * Every attribute of a station or location element becomes a field, its name plus suffix.
     */
    public static void handleLocation(AppSession report, Attributes attributes, String suffix) {
        for (int i = 0; i < attributes.getLength(); i++) {
            // Example: an attribute "temp" with a suffix "_1" becomes the field "temp_1"; with no
            // suffix it stays "temp".
            report.addField(attributes.getValue(i), suffix != null ? attributes.getLocalName(i) + suffix : attributes.getLocalName(i));
        }
    }

    public String getBulletin() {
        Dictionary bulletin = conditions.getDictionary("bulletin");
        String text = bulletin != null ? bulletin.getString("value") : null;
        // Text that is blank or only whitespace counts as no bulletin.
        return text != null && !text.trim().isEmpty() ? text : null;
    }

    /**
     * snowTime and conditionsTime are the conditions feed's update time, forecastTime the forecast's
     * issue time; any other key is a date field of the conditions feed.
     */
    public Date getDate(String key) {
        String text;
        if ("forecastTime".equals(key)) text = header.getString("value");
        else if ("snowTime".equals(key) || "conditionsTime".equals(key))
            text = updated.getString("value") != null ? updated.getString("value") : status.getString("value");
        else text = fields.getString(key);
        Date date = text != null ? DateParser.parse(text) : null;
        // An unparsable forecastTime gives null, while any other key falls back to the time of the
        // last refresh.
        return date != null || "forecastTime".equals(key) ? date : lastRefresh;
    }

    private static boolean metric() {
        // True means metric units: °C, cm and km/h.
        return AppPrefs.getStringFlag("pref_units");
    }

    private static Double number(String text) {
        try {
            // Only digits, dot and signs are kept, so " -3.5 °F" parses as -3.5. Any failure gives
            // null, and the callers then show the raw text.
            return Double.valueOf(text.trim().replaceAll("[^0-9.+-]", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Temperatures in °C when the feed is SI (settings SIUnits), else °F, shown in the user's units.
     */
    public String formatTemperature(String value, boolean decimals) {
        if (value == null) return "";
        Double t = number(value);
        if (t == null) return value;
        boolean si = settings.getBoolean("SIUnits");
        // Example: a 23 °F reading shown in metric is (23 − 32) × 5 / 9 = −5, giving "-5°C".
        if (metric() && !si) t = (t - 32) * 5 / 9;
        else if (!metric() && si) t = t * 9 / 5 + 32;
        return String.format(Locale.US, decimals ? "%.1f°%s" : "%.0f°%s", t, metric() ? "C" : "F");
    }

    /**
     * Depths in cm when the feed is SI, else inches, shown in the user's units; null for no value.
     */
    public String formatDepth(String value) {
        if (value == null) return null;
        Double d = number(value);
        if (d == null) return value;
        boolean si = settings.getBoolean("SIUnits");
        // Example: 10 inches shown in metric is 25.4, formatted as "25 cm".
        if (metric() && !si) d = d * 2.54;
        else if (!metric() && si) d = d / 2.54;
        return metric() ? String.format(Locale.US, "%.0f cm", d) : String.format(Locale.US, "%.0f\"", d);
    }

    private String formatSpeed(String value) {
        Double s = number(value);
        if (s == null) return value;
        boolean si = settings.getBoolean("SIUnits");
        // Example: 10 mph shown in metric is 16.09344, formatted as "16 km/h".
        if (metric() && !si) s = s * 1.609344;
        else if (!metric() && si) s = s / 1.609344;
        return String.format(Locale.US, "%.0f %s", s, metric() ? "km/h" : "mph");
    }

    /**
     * An entry's value by its "type" (temperature, speed, depth; text otherwise) with its "suffix".
     */
    public String formatValue(Dictionary item) {
        // An entry with no value shows as an empty string. An unknown type shows its raw text.
        if (item == null || item.getString("value") == null) return "";
        String value = item.getString("value");
        String type = item.getString("type");
        if ("temperature".equals(type)) value = formatTemperature(value, false);
        else if ("speed".equals(type)) value = formatSpeed(value);
        else if ("depth".equals(type)) value = formatDepth(value);
        return item.getString("suffix") != null ? value + item.getString("suffix") : value;
    }

    public String formatValue(String value, String suffix) {
        return value != null ? value + suffix : null;
    }

    /**
     * The lifts-open count with suffix, e.g. "12 open".
     */
    public String summaryText(String suffix) {
        // liftsOpen always exists after resolve, but its value may still be missing, and then this
        // returns null.
        return formatValue(statusValues.getDictionary("liftsOpen").getString("value"), suffix);
    }

    private Dictionary valueFor(Dictionary key) {
        String name = key.getString("key");
        if (name == null) return null;
        // The key is looked up in the current values first, then in the status counts.
        Dictionary d = currentValues.getDictionary(name);
        return d != null ? d : statusValues.getDictionary(name);
    }

    public String getPrompt(Dictionary key) {
        Dictionary d = valueFor(key);
        // Without a displayName, the key name itself is used as the prompt.
        return d != null && d.getString("displayName") != null ? d.getString("displayName") : key.getString("key");
    }

    public String getDisplayValue(Dictionary key) {
        return formatValue(valueFor(key));
    }

    /**
     * The forecast icon when the weather icon comes from the forecast, else the icon drawable named
     * by the weatherIcon value, tinted.
     */
    public void setIconImage(Dictionary key, ImageView view, int tint) {
        Dictionary d = valueFor(key);
        // The forecast icon is used only when it has already been loaded and the entry takes its
        // value from forecastIcon; otherwise the value names a drawable.
        if (forecastIcon != null && d != null && "forecastIcon".equals(d.getString("sourceKey"))) {
            view.setImageDrawable(forecastIcon);
        } else if (d != null && d.getString("value") != null) {
            view.setImageDrawable(MainApplication.getTintedDrawableByName(tint, d.getString("value")));
        } else view.setImageDrawable(null);
    }
}
