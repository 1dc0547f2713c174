/*
 * Keeps the resort's event sections, starting from a bundled plist and then replacing them with a
 * downloaded feed. reload picks the season's plist into settings, resets eventSections to its
 * bundled list and clears lastUpdated. refresh asks networkCache to load the feed url. onLoaded
 * parses the reply, stores the sections, stamps lastUpdated and broadcasts EVENTS_UPDATED_ACTION.
 * ICS feeds become one section per month through parseCalendar, and loadImage caches event images
 * by URL in the cache directory.
 */
package app.core2;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.receiver.AppBroadcastReceiver;
import callbacks.LoadCallback;
import com.welriria.apis.IndexPath;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;

/**
 * "EventsManager": the resort events. The bundled Events plist holds the screen settings and the
 * feed "url"; the feed is a plist or JSON ({eventSections} or the section list), or an ICS calendar
 * when eventTypeICS is set.
 */
public final class RefreshScheduler implements LoadCallback {
    /**
     * Only getInstance assigns this; the constructor does not, so calling it directly builds a
     * second manager with its own receiver.
     */
    public static RefreshScheduler instance = null;

    /**
     * Sent after a season switch and after each successful feed parse, prefixed with the package
     * name.
     */
    public static final String EVENTS_UPDATED_ACTION = MainApplication.resourcePackage + ".eventsUpdated";
    public static final String EVENT_ROW_ACTION = MainApplication.resourcePackage + ".eventImageLoaded";

    public Dictionary settings;
    public DictionaryList eventSections;
    public Date lastUpdated;

    public RefreshScheduler() {
        AppBroadcastReceiver appReceiver = new AppBroadcastReceiver(this, 12);
        IntentFilter intentFilter = new IntentFilter(".appToForeground");
        intentFilter.addAction(".networkOn");
        intentFilter.addAction(".switchSeason");
        MainApplication.localBroadcaster.registerReceiver(appReceiver, intentFilter);
        // reload must run before refresh, because refresh reads settings, which is null until
        // reload fills it.
        reload();
        // As CamManager: the first instance fetches at once.
        refresh(false);
    }

    public static RefreshScheduler getInstance() {
        if (instance == null)
            instance = new RefreshScheduler();
        return instance;
    }

    private void reload() {
        Dictionary plist = null;
        // With the summer flag set, Events_summer is tried first; if it is missing, the plain
        // Events plist is used.
        if (MainApplication.storage.summer) plist = (Dictionary) AppUtils.loadPlist(null, "Events_summer");
        if (plist == null) plist = (Dictionary) AppUtils.loadPlist(null, "Events");
        // settings is never null after this, so callers can read keys without checks even when no
        // plist loads.
        settings = plist != null ? plist : new Dictionary();
        // A missing key gives an empty list, so screens show no sections rather than reading null.
        eventSections = settings.getList("eventSections") != null ? settings.getList("eventSections") : new DictionaryList(0);
        // Cleared so the next refresh(false) fetches at once instead of waiting out the interval.
        lastUpdated = null;
    }

    public void refresh(boolean force) {
        String url = settings.getString("url");
        // Without a url only the bundled sections are ever shown; offline calls return silently.
        if (url == null || !MainApplication.isNetworkAvailable()) return;
        long interval = AppPrefs.getRefreshInterval("pref_refreshEvents");
        // Example: with an interval of 3600000 ms and a load at minute 0, a call at minute 30 is
        // skipped and one at minute 60 loads; force skips this check.
        if (!force && lastUpdated != null && System.currentTimeMillis() < lastUpdated.getTime() + interval) return;
        // A forced load passes 0 instead of the interval to the cache.
        MainApplication.networkCache.load(this, url, settings.getDictionary("headers"), force ? 0L : interval);
    }

    public void switchSeason() {
        // Resetting first means listeners are told at once and see the new season's bundled list;
        // the feed then loads without waiting for the interval.
        reload();
        MainApplication.sendEvent(EVENTS_UPDATED_ACTION);
        refresh(false);
    }

    @Override
    public void onLoaded(String data, String url) {
        DictionaryList sections = null;
        // Any value under eventTypeICS selects calendar parsing.
        if (settings.getString("eventTypeICS") != null) {
            sections = parseCalendar(data);
        } else {
            ConfigValue root = (ConfigValue) AppUtils.parse(data);
            if (root instanceof DictionaryList) sections = (DictionaryList) root;
            else if (root instanceof Dictionary) sections = ((Dictionary) root).getList("eventSections");
        }
        // An unusable reply keeps the current sections and lastUpdated and sends no broadcast.
        if (sections == null) return;
        eventSections = sections;
        lastUpdated = new Date();
        MainApplication.sendEvent(EVENTS_UPDATED_ACTION);
    }

    @Override
    public void onLoadFailed() {
        MainApplication.showSpinner(null);
    }

    /**
     * VEVENTs of an ICS calendar, one section per month in calendar order.
     */
    private static DictionaryList parseCalendar(String ics) {
        DictionaryList sections = new DictionaryList(4);
        DictionaryList events = new DictionaryList(16);
        Dictionary event = null;
        // Folded lines continue with a leading space.
        for (String line : ics.replace("\r\n ", "").replace("\n ", "").split("\r?\n")) {
            if (line.startsWith("BEGIN:VEVENT")) event = new Dictionary();
            else if (line.startsWith("END:VEVENT") && event != null) {
                events.add(event);
                event = null;
            } else if (event != null && line.indexOf(':') > 0) {
                String name = line.substring(0, line.indexOf(':')), value = line.substring(line.indexOf(':') + 1)
                        .replace("\\n", "\n").replace("\\,", ",").replace("\\;", ";");
                if (name.startsWith("SUMMARY")) event.put(value, "eventTitle");
                else if (name.startsWith("DESCRIPTION")) event.put(value, "eventDescription");
                else if (name.startsWith("URL")) event.put(value, "eventLink");
                else if (name.startsWith("DTSTART")) {
                    try {
                        // A value of eight digits, T, six digits and Z keeps 15 characters and
                        // uses the time format; eight digits alone use the date format. The
                        // stripped Z means parsing is in the default time zone.
                        String digits = value.replaceAll("[^0-9T]", "");
                        Date date = new SimpleDateFormat(digits.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd", Locale.US).parse(digits);
                        event.put(date, "eventDate");
                        event.put(new SimpleDateFormat(digits.length() > 8 ? "EEE, MMM d, h:mm a" : "EEE, MMM d", Locale.US).format(date), "eventDisplayDate");
                    } catch (Exception e) {
                        // On a parse failure the raw text is shown, and with no eventDate the
                        // event falls into an "Events" section.
                        event.put(value, "eventDisplayDate");
                    }
                }
            }
        }
        // Sorting puts same-month events next to each other; the loop below merges only
        // consecutive events with equal titles.
        events.sort(true, "eventDate");
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy", Locale.US);
        Dictionary section = null;
        for (Dictionary e : events.items) {
            Date date = e.getDate("eventDate");
            String title = date != null ? month.format(date) : "Events";
            // A new section starts whenever the month title differs from the previous event's.
            if (section == null || !title.equals(section.getString("sectionTitle"))) {
                section = new Dictionary();
                section.put(title, "sectionTitle");
                section.put(new DictionaryList(8), "events");
                sections.add(section);
            }
            section.getList("events").add(e);
        }
        return sections;
    }

    /**
     * The cached image of url, or null while it downloads; the download broadcasts
     * EVENT_ROW_ACTION with noteIndex kind and noteTag path.
     */
    public Bitmap loadImage(String url, int kind, IndexPath path) {
        if (url == null) return null;
        // Two URLs with equal hash codes share one file.
        String fileName = "event_" + Integer.toHexString(url.hashCode()) + ".png";
        File file = new File(MainApplication.appContext.getCacheDir(), fileName);
        // The file is decoded on the calling thread.
        if (file.exists()) return BitmapFactory.decodeFile(file.getPath());
        // Offline, nothing is queued and null is returned, so a later call tries again.
        if (MainApplication.isNetworkAvailable())
            NetworkCache.fetchUrl(url, new ImageLoadCallback(fileName, kind, path, 1));
        return null;
    }
}
