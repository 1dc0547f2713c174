/*
 * Lists push messages and topic settings held by PushwooshManager in one grouped list, whose shape
 * depends on activeTabIndex. Every count, holder and title method reads the manager directly, so
 * each redraw reflects what the manager holds at that moment. The HISTORY_RECEIVED_ACTION
 * broadcast reaches the ActionReceiver. onResume requests the message history when it is stale and
 * recomputes the enabled flag of every allowed topic. A tapped message opens its url in a
 * WebViewController.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.LocationGeofenceManager;
import app.core2.MainApplication;
import app.core2.PushwooshManager;
import plist.Dictionary;
import plist.DictionaryList;
import util.UrlBuilder;

/**
 * Tab 0 lists received messages with one section per day, one per messageHistory entry. Tab 1 lists
 * the allowed topics with switches in a single section.
 */
public class PushViewController extends SectionedListController {

    /**
     * 0 shows messages and 1 shows topics. onCreate sets it from the hideHeader argument.
     */
    int activeTabIndex;
    /**
     * Header format for any day other than today or yesterday: weekday name, month name and day
     * number.
     */
    private static final SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE LLLL d");
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a");

    private final Runnable pollTask = new BackgroundTask(1);
    private final BroadcastReceiver receiver = new ActionReceiver(this, 14);

    /**
     * Attached only when the tab row is built in onCreateView.
     */
    private final TabLayout.OnTabSelectedListener headerListener = new TabSelectionListener(this, 0);

    public static PushViewController newInstance(Dictionary dictionary) {
        PushViewController pushViewController = new PushViewController();
        pushViewController.args.putString("pageTitle", "Subscribed Topics");
        return pushViewController;
    }

    public static Runnable getPollTask(PushViewController pushViewController) {
        return pushViewController.pollTask;
    }

    public static SimpleDateFormat getTimeFormatter() {
        return timeFormatter;
    }

    /**
     * The section is the day's index into messageHistory, and the row is the message within that
     * day.
     */
    public Dictionary dictionaryForSectionRow(IndexPath indexPath) {
        return (Dictionary) ((DictionaryList) PushwooshManager.getInstance().messageHistory.get(indexPath.section)).get(indexPath.row);
    }

    public BaseRowHolder holderForType(int i) {
        // The holder follows the active tab, not the type argument.
        return this.activeTabIndex == 0 ? new PushDetailViewHolder(this) : new PushSwitchHandler(this);
    }

    public int numberOfRowsInSection(int section) {
        if (this.activeTabIndex == 0) {
            return ((DictionaryList) PushwooshManager.getInstance().messageHistory.get(section)).items.size();
        }
        // Topic mode has one section that holds every allowed tag.
        return PushwooshManager.getInstance().allowedTags.items.size();
    }

    public int numberOfSections() {
        if (this.activeTabIndex == 0) {
            return PushwooshManager.getInstance().messageHistory.items.size();
        }
        return 1;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.resID = R.layout.simple_list_view;
        this.isGrouped = true;
        this.lFilter = new IntentFilter(PushwooshManager.HISTORY_RECEIVED_ACTION);
        this.lReceiver = this.receiver;
        footersEnabled(true);
        // Topics only when hideHeader is set; otherwise the list starts on messages.
        this.activeTabIndex = this.args.getBoolean("hideHeader") ? 1 : 0;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        View infoTip = view.findViewById(R.id.infoTipContainer);
        // Topics-only mode hides the info tip and builds no tabs.
        if (this.activeTabIndex == 1) {
            infoTip.setVisibility(View.GONE);
        } else {
            TabLayout tabLayout = (TabLayout) view.findViewById(R.id.ticketTabLayout);
            TabLayout.Tab recentTab = tabLayout.newTab();
            recentTab.setText("Recent Messages");
            tabLayout.addTab(recentTab);
            TabLayout.Tab topicsTab = tabLayout.newTab();
            topicsTab.setText("Subscribed Topics");
            tabLayout.addTab(topicsTab);
            // Tab 0 is selected before the listener is added, so this initial selection does not
            // reach headerListener.
            tabLayout.getTabAt(0).select();
            tabLayout.addOnTabSelectedListener(this.headerListener);
        }
        return view;
    }

    public void onPause() {
        // Called with null here, the counterpart of the empty-string call made when a history
        // request starts.
        MainApplication.showSpinner(null);
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        PushwooshManager manager = PushwooshManager.getInstance();
        // Message history is fetched again at most once a minute
        if (System.currentTimeMillis() > manager.lastHistoryDate.getTime() + 60000) {
            if (MainApplication.isNetworkAvailable()) {
                // The body nests the request under request. It holds the auth token, a search by
                // applicationCode using productionCode from the pushCode settings, and a limit of
                // 15 messages.
                String appCode = ((Dictionary) MainApplication.storage.settings.get("pushCode")).getString("productionCode");
                Dictionary body = new Dictionary();
                Dictionary request = new Dictionary();
                request.put(manager.apiToken, "auth");
                request.put("applicationCode", "searchBy");
                request.put(appCode, "value");
                request.put(15, "limitMessages");
                body.put("request", request);
                manager.sendRequest(body, "https://cp.pushwoosh.com/json/1.3/getPushHistory");
                MainApplication.showSpinner("");
            } else {
                // When offline, an alert is shown and the existing history stays as it is.
                MainApplication.showNoInternetAlert("Cannot retrieve messages");
            }
        }
        // Topic flags are recomputed only once tags are known, and each allowed tag then gets a
        // fresh enabled value.
        if (manager.tags != null) {
            boolean pushNotificationsEnabled = PushwooshManager.hasPushNotificationsEnabled();
            ArrayList items = manager.allowedTags.items;
            int size = items.size();
            int i = 0;
            while (i < size) {
                Object obj = items.get(i);
                i++;
                Dictionary dictionary = (Dictionary) obj;
                String tagName = dictionary.getString("pw_notification_tag_name");
                boolean enabled;
                // The rules apply in order. With push notifications off, every topic is off.
                // basedistance needs the localPushEnabled preference and a regionState other than
                // -1. Any other tag is on when its value is above 0, and a missing tag counts as
                // 0.
                if (!pushNotificationsEnabled) {
                    enabled = false;
                } else if ("basedistance".equals(tagName)) {
                    if (AppPrefs.getBooleanPref("localPushEnabled")) {
                        LocationGeofenceManager.getInstance().getClass();
                        enabled = LocationGeofenceManager.regionState != -1;
                    } else {
                        enabled = false;
                    }
                } else {
                    enabled = manager.tags.getInt(tagName, 0) > 0;
                }
                dictionary.put(enabled, "enabled");
            }
        }
    }

    public void onStart() {
        super.onStart();
        MainApplication.logScreenView("Report", "Notifications");
    }

    public void tappedAt(IndexPath indexPath) {
        // Only a message row opens a page; a topic row's switch is its only action.
        if (this.activeTabIndex != 0) {
            return;
        }
        Dictionary message = dictionaryForSectionRow(indexPath);
        this.pa.replaceFragment(WebViewController.newInstance(message.getString("url"), message.getString("title")));
    }

    public String titleForFooterInSection(int section) {
        String resortName = MainApplication.storage.getResortName();
        if (this.activeTabIndex == 0) {
            // Only an empty first day gets a footer: the placeholder string formatted with the
            // resort name. Other sections have no footer.
            if (section != 0 || ((DictionaryList) PushwooshManager.getInstance().messageHistory.get(0)).items.size() != 0) {
                return null;
            }
            return String.format(getString(R.string.message_placeholder2), new Object[]{resortName});
        }
        String str = "Choose the topics on which the resort may send you messages.\n\nWhen you choose “All topics while I'm near ";
        // The topics footer names the resort twice around the quoted near-resort option.
        return UrlBuilder.build(str, resortName, "”, and you are at or near ", resortName, ", you will receive all messages, regardless of your other topic settings.");
    }

    public String titleForHeaderInSection(int section) {
        if (this.activeTabIndex != 0) {
            return null;
        }
        DictionaryList dictionaryList = (DictionaryList) PushwooshManager.getInstance().messageHistory.get(section);
        // The header date comes from the day's first message, and an empty day has no header.
        if (dictionaryList.items.size() > 0) {
            Date date = ((Dictionary) dictionaryList.get(0)).getDate("date");
            if (AppUtils.isSameDay(null, date)) {
                return "Today";
            }
            // Yesterday is tested against the time 86400000 ms, which is 24 hours, before now.
            if (AppUtils.isSameDay(new Date(System.currentTimeMillis() - 86400000), date)) {
                return "Yesterday";
            }
            return dayFormatter.format(date);
        }
        return null;
    }
}
