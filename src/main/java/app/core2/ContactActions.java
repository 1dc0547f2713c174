/*
 * Keeps one shared resort directory, built on first use by getInstance. Its constructor loads the
 * bundled master plist, preferring the summer variant, and takes contact groups from the cached
 * feed file, or from the master when there is no cache. Groups pass through normalizeGroups,
 * updateGroups and cacheGroups in that order, so their tags are maps and their "rect" values are
 * map hits before any page reads them. findDictionary, mergeGroups and filterContacts then build
 * directory pages from rootDictionary's groups. performAction, openingStatus and loadImage serve a
 * single contact's buttons, hours and picture.
 */
package app.core2;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import app.main.MainActivity;
import app.receiver.AppBroadcastReceiver;
import com.welriria.apis.IndexPath;
import com.welriria.apis.VillageScrollViewController;
import com.welriria.apis.WebViewController;
import geo.GridHit;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;
import util.UrlBuilder;

/**
 * "ContactsManager": the resort directory. The bundled Contacts plist is the master (pages, keys,
 * emergency contact); the contacts feed (ContactsRoot.plist when cached) supplies contactGroups.
 */
public final class ContactActions {
    public static ContactActions instance = null;

    /**
     * Local broadcasts that tell screens the groups changed or a contact's image arrived;
     * loadImage's download sends the second one.
     */
    public static final String GROUPS_CHANGED_ACTION = MainApplication.resourcePackage + ".contactsUpdated";
    public static final String CONTACT_CHANGED_ACTION = MainApplication.resourcePackage + ".contactImageLoaded";

    // Action keys in button order, with their labels and icons.
    public static final String[] KEYS = {"number", "sms", "mailto", "url", "online_ordering", "z_reservations", "menu", "rect", "placeId"};
    /**
     * KEYS, LABELS and ICONS are parallel: index i of each describes the same button, and all
     * three hold nine entries.
     */
    public static final String[] LABELS = {"Call", "Text", "E-mail", "Website", "Order Online", "Reservations", "Menu", "Map", "Directions"};
    public static final int[] ICONS = {R.drawable.ic_call, R.drawable.ic_sms, R.drawable.ic_email, R.drawable.ic_web,
            R.drawable.ic_order, R.drawable.ic_reservations, R.drawable.ic_menu, R.drawable.ic_map, R.drawable.ic_directions};

    // hoursOfOperation rows follow Calendar.DAY_OF_WEEK order.
    public static final String[] dayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /**
     * Feed address: the master's "url" entry, or else one built from the resort's contacts id.
     */
    public String url;
    /**
     * rootDictionary is the source of contactGroups for every page query; it stays null when
     * neither the cache nor the master has groups, and the queries then return null.
     */
    public boolean isChecking;
    public DictionaryList cachedContacts;
    /**
     * Modification time of the cached feed file; set only when the cache was loaded.
     */
    public Date lastModified;
    public Dictionary rootDictionary;
    public Dictionary masterDictionary;
    public Dictionary contact;

    public ContactActions() {
        // Receiver kind 10 is registered for ".appToForeground" so the directory can react when
        // the app returns to the foreground.
        AppBroadcastReceiver appReceiver = new AppBroadcastReceiver(this, 10);
        IntentFilter intentFilter = new IntentFilter(".appToForeground");
        MainApplication.localBroadcaster.registerReceiver(appReceiver, intentFilter);

        Dictionary plist = null;
        // In summer the summer plist is tried first; if it is absent, the plain Contacts plist is
        // used, and an empty Dictionary keeps later lookups off null.
        if (MainApplication.storage.summer) plist = (Dictionary) AppUtils.loadPlist(null, "Contacts_summer");
        if (plist == null) plist = (Dictionary) AppUtils.loadPlist(null, "Contacts");
        masterDictionary = plist != null ? plist : new Dictionary();
        url = masterDictionary.getString("url");
        if (url == null) url = UrlBuilder.build("https://functions.skiapp.example/getContacts?resortId=", MainApplication.storage.getContactsId());

        // The cached feed stands in until the next check answers.
        Dictionary root = (Dictionary) AppUtils.loadPlist(MainApplication.storageDir, "ContactsRoot.plist");
        // The cached groups go through normalizeGroups first, which guarantees every group has a
        // "list" that cacheGroups can then walk.
        if (root != null && root.getList("contactGroups") != null) {
            normalizeGroups(root.getList("contactGroups"));
            updateGroups(this, root.getList("contactGroups"));
            cacheGroups(root.getList("contactGroups"));
            rootDictionary = root;
            // The file's modification time stands for when the feed was last fetched.
            lastModified = new Date(new File(MainApplication.storageDir, "ContactsRoot.plist").lastModified());
        } else if (masterDictionary.getList("contactGroups") != null) {
            // Master groups are not normalized here, so cacheGroups relies on each of them already
            // holding a "list".
            cacheGroups(masterDictionary.getList("contactGroups"));
            rootDictionary = masterDictionary;
        }
    }

    /**
     * Lazily creates the single shared instance; the constructor reads plists and registers a
     * receiver, so the first call does that work.
     */
    public static ContactActions getInstance() {
        if (instance == null)
            instance = new ContactActions();
        return instance;
    }

    /**
     * Every group gets a list, and list-form tags ["summer","shops"] become {summer:true, shops:true}.
     */
    public static void normalizeGroups(DictionaryList groups) {
        if (groups == null) return;
        for (Dictionary group : groups.items) {
            // Afterwards every group has a "list", possibly empty, so the loops over group lists
            // below do not meet a missing one.
            if (group.getList("list") == null) group.put(new DictionaryList(0), "list");
            // Both the group and each of its contacts are normalized, since tags can sit at either
            // level.
            normalizeTags(group);
            for (Dictionary c : group.getList("list").items) normalizeTags(c);
        }
    }

    private static void normalizeTags(Dictionary d) {
        DictionaryList tags = d.getList("tags");
        if (tags != null) {
            Dictionary map = new Dictionary();
            // Each tag string becomes a key mapped to true, so hasTags can test membership with a
            // single getBoolean lookup.
            for (int i = 0; i < tags.items.size(); i++) map.put(Boolean.TRUE, tags.get(i).toString());
            d.put(map, "tags");
        }
    }

    /**
     * The feed's groups are now the cached contacts, which allows conditional checks.
     */
    public static void updateGroups(ContactActions actions, DictionaryList groups) {
        // Only the reference is stored, so later changes to the groups in place show up through
        // cachedContacts as well.
        actions.cachedContacts = groups;
    }

    /**
     * Resolves each contact's "rect" ("{x,y}" on village map "map") into a GridHit for the map pins.
     */
    public static void cacheGroups(DictionaryList groups) {
        if (groups == null) return;
        for (Dictionary group : groups.items) {
            // Requires each group to have a "list"; normalizeGroups provides it.
            for (Dictionary c : group.getList("list").items) {
                ConfigValue rect = c.get("rect");
                // The instanceof check makes the call repeatable, because a rect that already
                // became a GridHit is skipped on a second pass.
                if (rect != null && !(rect instanceof GridHit)) {
                    GridHit hit = new GridHit();
                    hit.point = AppUtils.toPoint(rect);
                    // The point is kept together with the contact's "map" index, which says which
                    // village map the point belongs to.
                    hit.index = c.getInt("map");
                    c.put(hit, "rect");
                }
            }
        }
    }

    public Dictionary emergencyContact() {
        return masterDictionary.getDictionary("emergencyContact");
    }

    public void setContact(Dictionary d) {
        contact = d;
    }

    /**
     * A directory page: the master dictionary or its sub-dictionary plistKey, with the feed's groups
     * when the page has none of its own.
     */
    public Dictionary findDictionary(String plistKey) {
        // A null key means the top-level master page; an unknown key falls back to an empty page.
        Dictionary page = plistKey != null ? masterDictionary.getDictionary(plistKey) : masterDictionary;
        if (page == null) page = new Dictionary();
        if (page.getList("contactGroups") == null) {
            // The page is copied before contactGroups is added, so the master dictionary itself is
            // left unchanged.
            page = page.copy();
            DictionaryList groups = mergeGroups(page.getList("tags"), null);
            // While no feed is loaded, mergeGroups returns null and the page gets an empty group
            // list.
            page.put(groups != null ? groups : new DictionaryList(0), "contactGroups");
        }
        return page;
    }

    public Dictionary getMasterContacts(Object key) {
        return findDictionary(null);
    }

    /**
     * Every predicate must be a key set to true in the contact's tag map, so a contact without
     * tags fails any non-empty predicate list, and an empty list matches every contact.
     */
    private static boolean hasTags(Dictionary c, DictionaryList predicates) {
        Dictionary tags = c.getDictionary("tags");
        for (int i = 0; i < predicates.items.size(); i++) {
            if (tags == null || !tags.getBoolean(predicates.get(i).toString())) return false;
        }
        return true;
    }

    /**
     * The groups with only the contacts whose tags hold every predicate; empty groups are left out.
     */
    public DictionaryList filterContacts(DictionaryList predicates, Object selection) {
        if (rootDictionary == null || rootDictionary.getList("contactGroups") == null) return null;
        DictionaryList result = new DictionaryList(4);
        for (Dictionary group : rootDictionary.getList("contactGroups").items) {
            DictionaryList list = new DictionaryList(8);
            for (Dictionary c : group.getList("list").items) {
                // Contacts keep the order they have within their feed group.
                if (hasTags(c, predicates)) list.add(c);
            }
            if (list.items.size() > 0) {
                Dictionary g = new Dictionary();
                // Each result group is a new Dictionary holding only the section and the filtered
                // list, so the feed's own groups are not changed.
                g.put(group.get("section"), "section");
                g.put(list, "list");
                result.add(g);
            }
        }
        return result;
    }

    /**
     * One group per tag of a directory page (tag strings or {tag, section}), from the feed's
     * contacts, further limited to selectedTags when given; a page without tags gets the feed's
     * groups. Null while there is no feed.
     */
    public DictionaryList mergeGroups(DictionaryList tags, Object selectedTags) {
        if (rootDictionary == null || rootDictionary.getList("contactGroups") == null) return null;
        if (tags == null) return rootDictionary.getList("contactGroups");
        DictionaryList result = new DictionaryList(tags.items.size());
        for (int i = 0; i < tags.items.size(); i++) {
            ConfigValue t = tags.get(i);
            // A tag entry is either a plain string, whose section title is the tag itself, or a
            // dictionary giving both "tag" and "section".
            String tag = t instanceof Dictionary ? ((Dictionary) t).getString("tag") : t.toString();
            String section = t instanceof Dictionary ? ((Dictionary) t).getString("section") : tag;
            DictionaryList predicates = new DictionaryList(2);
            predicates.add(new plist.ConfigNumber(tag));
            // A String selection adds a second predicate, so a contact must carry both tags. For
            // example, tag "dining" with selection "summer" keeps only contacts tagged with both.
            if (selectedTags instanceof String) predicates.add(new plist.ConfigNumber((String) selectedTags));
            DictionaryList list = new DictionaryList(8);
            for (Dictionary group : rootDictionary.getList("contactGroups").items) {
                for (Dictionary c : group.getList("list").items) {
                    // The contains check lists a contact once per tag group even when it appears
                    // in several feed groups.
                    if (hasTags(c, predicates) && !list.items.contains(c)) list.add(c);
                }
            }
            // Tags that match no contact produce no section.
            if (list.items.size() > 0) {
                Dictionary g = new Dictionary();
                g.put(section, "section");
                g.put(list, "list");
                result.add(g);
            }
        }
        return result;
    }

    /**
     * Runs one action key of a contact: dial, text, mail, the village map, directions, or a web page.
     */
    public void performAction(String key, Dictionary contact, MainActivity pa) {
        // Any failure, such as a device with no app to dial or missing contact data, ends in the
        // toast below instead of an exception.
        try {
            if (key.equals("number")) {
                pa.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.getString("number"))));
            } else if (key.equals("sms")) {
                pa.startActivity(AppUtils.smsIntent(contact.get("sms")));
            } else if (key.equals("mailto")) {
                pa.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact.getString("mailto"))));
            } else if (key.equals("rect")) {
                pa.replaceFragment(VillageScrollViewController.newInstance(contact));
            } else if (key.equals("placeId")) {
                // Opens the Maps search URL for the contact's name and its place id.
                pa.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query="
                        + Uri.encode(contact.getString("name")) + "&query_place_id=" + contact.getString("placeId"))));
            } else {
                ConfigValue value = contact.get(key);
                // Other keys hold either a dictionary with "url" and "title" or a plain value used
                // as the link; the title falls back to the contact's name, and nothing opens when
                // there is no link.
                String link = value instanceof Dictionary ? ((Dictionary) value).getString("url") : value != null ? value.toString() : null;
                String title = value instanceof Dictionary ? ((Dictionary) value).getString("title") : contact.getString("name");
                if (link != null) pa.replaceFragment(WebViewController.newInstance(link, title));
            }
        } catch (Exception e) {
            MainApplication.showToast(0, "Unable to complete this action");
        }
    }

    private static int minutes(String hhmm) {
        // Every non-digit is removed and the result is read as HHMM, so "09:30" gives 930, which
        // is 9 × 60 + 30 = 570 minutes; an empty or digitless string gives 0.
        String digits = hhmm.replaceAll("[^0-9]", "");
        int v = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        return v / 100 * 60 + v % 100;
    }

    public static String formatHours(Dictionary hours) {
        if (!hours.getBoolean("isOpen")) return "Closed";
        return AppUtils.formatTime(hours.getString("open")) + "–" + AppUtils.formatTime(hours.getString("close"));
    }

    /**
     * "Open now, closes at …", "Opens at …" or "Closed now" from today's hoursOfOperation; null when
     * the contact shows no hours.
     */
    public String openingStatus(Dictionary contact, Date now) {
        // Hours are shown only when hoursAreActive is set and a weekly list exists.
        if (!contact.getBoolean("hoursAreActive") || contact.getList("hoursOfOperation") == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        DictionaryList week = contact.getList("hoursOfOperation");
        // Calendar gives Sunday as 1, so day is 0 for Sunday, matching dayNames; a week list with
        // fewer than seven rows yields null on the days it lacks.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (day >= week.items.size()) return null;
        Dictionary hours = week.getDictionary(day);
        if (!hours.getBoolean("isOpen")) return "Closed today";
        int t = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        DictionaryList ranges = new DictionaryList(hours);
        if (hours.getList("additionalHours") != null) {
            for (Dictionary r : hours.getList("additionalHours").items) ranges.add(r);
        }
        // Ranges are checked in list order, and the first whose open or close time still lies
        // ahead decides. With 09:00–12:00 and 13:00–17:00 at 12:30 (t = 750), the first range
        // fails both tests (540, 720), and 750 < 780 returns "Opens at" 1 PM.
        for (Dictionary r : ranges.items) {
            if (t < minutes(r.getString("open")))
                return "Opens at " + AppUtils.formatTime(r.getString("open"));
            if (t < minutes(r.getString("close")))
                return "Open now, closes at " + AppUtils.formatTime(r.getString("close"));
        }
        // Reached once every range has closed for the day.
        return "Closed now";
    }

    /**
     * The cached image of url, or null while it downloads; the download broadcasts
     * CONTACT_CHANGED_ACTION with noteIndex kind and noteTag path.
     */
    public Bitmap loadImage(String url, int kind, IndexPath path) {
        if (url == null) return null;
        // The cache file name is derived from the URL's hash code, so the same URL always maps to
        // the same file.
        File file = new File(MainApplication.appContext.getCacheDir(), Integer.toHexString(url.hashCode()) + ".png");
        if (file.exists()) return BitmapFactory.decodeFile(file.getPath());
        // Without a network, nothing is fetched and null is returned; a later call tries again.
        if (MainApplication.isNetworkAvailable())
            NetworkCache.fetchUrl(url, new ImageLoadCallback(file, kind, path, 0));
        return null;
    }
}
