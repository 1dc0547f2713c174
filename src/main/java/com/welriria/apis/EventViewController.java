/*
 * Shows the event sections kept in the shared `RefreshScheduler` instance as a sectioned list.
 * Section counts, row counts, headers and row data are all read live from `eventSections`, so they
 * stay consistent only while that list does not change between calls. Each section is a
 * `Dictionary` holding a `sectionTitle` string and an `events` list of row dictionaries.
 * `onCreate` hands the inherited `lFilter` and `lReceiver` fields a filter for two scheduler
 * actions and its own receiver, then picks the row holder style from the `cellType` setting. A tap
 * opens one of three targets: a digest web page, an `EventsSection` detail list, or the event
 * description shown as text.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import app.core2.MainApplication;
import app.core2.RefreshScheduler;
import plist.Dictionary;
import plist.DictionaryList;

public class EventViewController extends SectionedListController {

    private final int CELLTYPE_SIMPLE = 0;
    private final int CELLTYPE_HYBRID = 1;

    private int cellType;
    private final BroadcastReceiver receiver = new ActionReceiver(this, 8);

    /**
     * Resolves a row in two steps: section dictionary by `indexPath.section`, then its `events`
     * list by `indexPath.row`; both casts assume the data has exactly that shape.
     */
    public Dictionary dictionaryForSectionRow(IndexPath indexPath) {
        Dictionary section = (Dictionary) RefreshScheduler.getInstance().eventSections.get(indexPath.section);
        Dictionary row = (Dictionary) ((DictionaryList) section.get("events")).get(indexPath.row);
        return row;
    }

    @Override
    public BaseRowHolder holderForType(int viewType) {
        // `viewType` is ignored, so every row in the list gets the same holder kind, decided once
        // in `onCreate`.
        if (this.cellType == CELLTYPE_HYBRID) {
            return new ConditionsTextHolder(this);
        } else {
            return new DetailRowHolder(this, 1);
        }
    }

    @Override
    public int numberOfRowsInSection(int section) {
        Dictionary dict = (Dictionary) RefreshScheduler.getInstance().eventSections.get(section);
        return ((DictionaryList) dict.get("events")).items.size();
    }

    @Override
    public int numberOfSections() {
        return RefreshScheduler.getInstance().eventSections.items.size();
    }

    public static EventViewController newInstance(Dictionary dictionary) {
        EventViewController controller = new EventViewController();
        return controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.lFilter = new IntentFilter(RefreshScheduler.EVENTS_UPDATED_ACTION);
        this.lFilter.addAction(RefreshScheduler.EVENT_ROW_ACTION);
        this.lReceiver = this.receiver;
        configureFromDictionary(RefreshScheduler.getInstance().settings);
        // Only the exact string `eventHybrid` selects the hybrid holder; a missing or different
        // `cellType` falls back to the simple one.
        this.cellType = "eventHybrid".equals(RefreshScheduler.getInstance().settings.getString("cellType")) ? CELLTYPE_HYBRID : CELLTYPE_SIMPLE;
    }

    @Override
    public void onPause() {
        MainApplication.showSpinner(null);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        MainApplication.logScreenView("Events & Deals", "Events");
    }

    @Override
    public void tappedAt(IndexPath indexPath) {
        Dictionary eventDigest = (Dictionary) RefreshScheduler.getInstance().settings.get("eventDigest");

        // While an `eventDigest` setting exists, any tap in section 0 opens the digest URL,
        // whatever the row, and returns before the section's event rows are looked up.
        if (eventDigest != null && indexPath.section == 0) {
            this.pa.replaceFragment(WebViewController.newInstance(eventDigest.getString("url"), eventDigest.getString("title")));
            return;
        }

        Dictionary dict = dictionaryForSectionRow(indexPath);
        // Having any one of the link, detail or image keys is enough to open the detail list,
        // titled with the event's display date; otherwise the event description string is shown
        // directly.
        if (dict.get("eventLink") != null || dict.get("eventDetail") != null || dict.get("eventImageURL") != null) {
            SectionedListController vc = new EventsSection(dict);
            vc.args.putString("pageTitle", dict.getString("eventDisplayDate"));
            this.pa.replaceFragment(vc);
            return;
        }

        this.pa.replaceFragment(WebViewController.newInstanceWithString(dict.getString("eventDescription"), dict.getString("eventTitle")));
    }

    @Override
    public String titleForHeaderInSection(int section) {
        Dictionary sectionDict = (Dictionary) RefreshScheduler.getInstance().eventSections.get(section);
        return sectionDict.getString("sectionTitle");
    }
}
