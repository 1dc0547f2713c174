/*
 * Static wrapper around the app's default SharedPreferences, with typed getters whose per-key
 * defaults apply when a key is absent. Values are written one key at a time with apply(). Dates
 * are stored as epoch milliseconds and XML documents as strings. removeStaleKeys wipes everything
 * outside a keep-list, and patchPrefs then seeds fresh-install values. MainApplication.appContext
 * must be set before the class is first used.
 */
package app.core2;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import plist.ConfigValue;
import plist.DictionaryList;
import plist.XmlParser;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class AppPrefs {

    /**
     * Initialized once in the static block; the first access to any AppPrefs member needs
     * MainApplication.appContext to be set.
     */
    public static final SharedPreferences prefs;

    static {
        Context appContext = MainApplication.appContext;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public static boolean getBooleanPref(String key) {
        // Only these four display flags default to true when unset; every other boolean key
        // defaults to false.
        boolean defaultValue = key.equals("showClosed")
                || key.equals("showGroomed")
                || key.equals("showClosedLifts")
                || key.equals("showContacts");
        return prefs.getBoolean(key, defaultValue);
    }

    public static boolean getStringFlag(String key) {
        // The value is kept as a numeric string, so any value that is not an integer throws
        // NumberFormatException; a missing key reads as "0", which is false.
        return Integer.parseInt(prefs.getString(key, "0")) != 0;
    }

    public static void setDefaultIfAbsent(String key, String resourceName) {
        // The template is loaded and stored only when the key is absent, so values already saved
        // are never overwritten; element 0 of the plist list becomes the default.
        if (!prefs.contains(key)) {
            DictionaryList templates = (DictionaryList) AppUtils.loadPlist(null, resourceName);
            putXml(key, templates.get(0));
        }
    }

    public static Date getDate(String key) {
        if (prefs.contains(key)) {
            try {
                // getLong throws when the key holds an int, and the fallback then reads it as
                // seconds: 1,000 stored gives 1,000,000 ms.
                return new Date(prefs.getLong(key, 0));
            } catch (Exception ex) {
                return new Date(prefs.getInt(key, 0) * 1000L);
            }
        }
        // An absent key returns null rather than a default date, and patchPrefs relies on this to
        // detect unset values.
        return null;
    }

    public static int getIntPref(String key) {
        int defaultValue = 0;
        // Defaults when unset: seasonYear 1, leadSpanMode 3, and every other key 0.
        if (key.equals("seasonYear")) {
            defaultValue = 1;
        } else if (key.equals("leadSpanMode")) {
            defaultValue = 3;
        }
        return prefs.getInt(key, defaultValue);
    }

    public static int getStringInt(String key) {
        return Integer.parseInt(prefs.getString(key, "0"));
    }




    public static long getRefreshInterval(String key) {
        // The base default is one hour (3,600,000 ms), and keys not listed below keep it; parking
        // and cams default to 600,000 ms and photos to 43,200,000 ms.
        long defaultValue = 1000L * 60 * 60;

        if (key.equals("pref_refreshConditions")) defaultValue = AppSession.INTERVAL_MS;
        else if (key.equals("pref_refreshLifts")) defaultValue = LiftsConfig.INTERVAL_MS;
        else if (key.equals("pref_refreshEvents")) defaultValue = 1000L * 60 * 60;
        else if (key.equals("pref_refreshDeals")) defaultValue = 1000L * 60 * 60;
        else if (key.equals("pref_refreshParking")) defaultValue = 1000L * 60 * 10;
        else if (key.equals("pref_refreshPhotos")) defaultValue = 1000L * 60 * 60 * 12;
        else if (key.equals("pref_refreshTrails")) defaultValue = DeviceConfig.INTERVAL_MS;
        else if (key.equals("pref_refreshCams")) defaultValue = 1000L * 60 * 10;
        else if (key.equals("pref_refershActivities")) defaultValue = DrawableDefaults.defaultValue;

        return prefs.getLong(key, defaultValue);
    }

    public static ConfigValue getXmlDocument(String key) {
        try {
            // A missing key makes getString return null, so the dereference throws; that failure
            // and any parse error are both reported as a null result.
            return XmlParser.parse(new ByteArrayInputStream(getString(key).getBytes()));
        } catch (Exception ex) {
            return null;
        }
    }

    public static void remove(String key) {
        AppPrefs.prefs.edit().remove(key).apply();
    }

    public static void removeStaleKeys() {
        // Keys kept across a reset: tokens, user identity, consent flags, permission flags and
        // core settings. Every other stored key is removed.
        final List<String> excludes = Arrays.asList(
                "appAuthToken", "appAuthTokenDate", "userToken", "userTokenDate", "versionNumber", "prefsPatchLevel",
                "pref_season", "pref_units", "pref_suspend", "pref_analytics", "pref_stoplogs", "cloudFirstRun",
                "pref_useCloud", "configurationDictionary_1",
                "configurationValidDate_1", "lastReviewedDate", "declinedToRate", "providedEmail", "popupDictionary",
                "tileDictionary", "notificationStatus", "notificationCheckDate", "backGroundLocCheckDate",
                "firebaseID", "currentUserID", "currentUserInfo",
                "leaderConsentOK", "leaderChangeFlaggedDate", "leaderChangeFlaggedCount", "leaderboardHideName",
                "pagesDate",
                "stravaData", "stravaWinterType", "stravaSummerType",
                // permissions
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_CONTACTS,
                "localPushEnabled",
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
                "showTrackingNotifications"
        );

        SharedPreferences prefs = AppPrefs.prefs;
        for (String key: prefs.getAll().keySet()) {
            if (!excludes.contains(key)) {
                // Each removal is a separate apply(); keys created later in this method are not
                // affected because the iteration is over the keys read here.
                prefs.edit().remove(key).apply();
            }
        }

        // Cached plist files are removed along with their prefs so they are rebuilt later.
        AppUtils.deleteFile("CamsList.plist");
        AppUtils.deleteFile("ContactsRoot.plist");
        AppUtils.deleteFile("Golf.plist");

        // Reset the custom leaderboard range and the contacts filter
        AppPrefs.putDate("leadCustomStartDate", new Date());
        AppPrefs.putDate("leadCustomEndDate", new Date());
        AppPrefs.putString("showContactsTag", "All");
    }

    /**
     * The start's prefs patch step: what a fresh install needs before its first screen, stored once
     * and where no earlier start stored it. removeStaleKeys keeps prefsPatchLevel and sets the range
     * and the filter again itself; the rate prompt's date is stored wherever none is.
     */
    public static void patchPrefs() {
        // Patch level 1 is stored after the first run, so this block runs once per install unless
        // removeStaleKeys' keep-list changes.
        if (getIntPref("prefsPatchLevel") < 1) {
            if (getDate("leadCustomStartDate") == null) {
                AppPrefs.putDate("leadCustomStartDate", new Date());
                AppPrefs.putDate("leadCustomEndDate", new Date());
            }
            if (getString("showContactsTag") == null) AppPrefs.putString("showContactsTag", "All");
            AppPrefs.putInt(1, "prefsPatchLevel");
        }
        // The rate prompt comes first a week after the first start, and after removeStaleKeys dropped its date.
        if (getDate("reviewCheckDate") == null)
            AppPrefs.putDate("reviewCheckDate", new Date(System.currentTimeMillis() + MainApplication.oneDayMillis * 7));
    }

    public static void putBoolean(String key, boolean value) {
        AppPrefs.prefs.edit().putBoolean(key, value).apply();
    }

    public static void putDate(String key, Date value) {
        // A null date stores the current time instead of clearing the key.
        long date = value != null ? value.getTime() : (System.currentTimeMillis());
        AppPrefs.prefs.edit().putLong(key, date).apply();
    }

    /**
     * Unlike the other setters, the value comes before the key.
     */
    public static void putInt(int value, String key) {
        AppPrefs.prefs.edit().putInt(key, value).apply();
    }

    public static void putRefreshInterval(long value, String key) {
        long interval = value;

        // A negative value selects the same per-key default that getRefreshInterval uses; an
        // unlisted key keeps the negative value as given.
        if (value < 0) {
            if (key.equals("pref_refreshConditions")) interval = AppSession.INTERVAL_MS;
            else if (key.equals("pref_refreshLifts")) interval = LiftsConfig.INTERVAL_MS;
            else if (key.equals("pref_refreshEvents")) interval = 1000L * 60 * 60;
            else if (key.equals("pref_refreshDeals")) interval = 1000L * 60 * 60;
            else if (key.equals("pref_refreshParking")) interval = 1000L * 60 * 10;
            else if (key.equals("pref_refreshPhotos")) interval = 1000L * 60 * 60 * 12;
            else if (key.equals("pref_refreshTrails")) interval = DeviceConfig.INTERVAL_MS;
            else if (key.equals("pref_refreshCams")) interval = 1000L * 60 * 10;
            else if (key.equals("pref_refershActivities")) interval = DrawableDefaults.defaultValue;
        }


        SharedPreferences.Editor editor = AppPrefs.prefs.edit();
        editor.putLong(key, interval);
        editor.apply();
    }

    public static void putXml(String key, ConfigValue value) {
        putString(key, value.toXml());
    }

    public static void putString(String key, String value) {
        AppPrefs.prefs.edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        // null is returned when the key is absent; patchPrefs checks for it.
        return AppPrefs.prefs.getString(key, null);
    }
}
