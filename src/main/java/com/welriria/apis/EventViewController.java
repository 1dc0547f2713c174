package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import app.core2.MainApplication;
import app.core2.RefreshScheduler;
import app.main.MainActivity;
import plist.Dictionary;
import plist.DictionaryList;

/**
 * Lists event sections from the shared RefreshScheduler data. Each section dictionary holds an
 * "events" list and a "sectionTitle".
 */
public class EventViewController extends SectionedListController {

    private final int CELLTYPE_SIMPLE = 0;
    private final int CELLTYPE_HYBRID = 1;

    private int cellType;
    private final BroadcastReceiver receiver = new ActionReceiver(this, 8);

    /**
     * There is no bounds check, so indexPath must lie within numberOfSections and
     * numberOfRowsInSection. A section whose shape differs from Dictionary with a DictionaryList
     * under "events" throws ClassCastException.
     */
    public Dictionary dictionaryForSectionRow(IndexPath indexPath) {
        Dictionary section = (Dictionary) RefreshScheduler.getInstance().eventSections.get(indexPath.section);
        Dictionary row = (Dictionary) ((DictionaryList) section.get("events")).get(indexPath.row);
        return row;
    }

    @Override
    public BaseViewHolder holderForType(int viewType) {
        // Every row gets the same holder type, picked by cellType, and viewType is ignored.
        if (this.cellType == CELLTYPE_HYBRID) {
            return new EventRowHolder(this);
        } else {
            return new InfoRowHolder2(this, 1);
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
        // Listens for both refresh and reload broadcasts. The filter and receiver are handed over
        // through the inherited lFilter and lReceiver fields.
        this.lFilter = new IntentFilter(RefreshScheduler.refreshAction);
        this.lFilter.addAction(RefreshScheduler.reloadAction);
        this.lReceiver = this.receiver;
        configureFromDictionary(RefreshScheduler.getInstance().config);
        // Any value other than "eventHybrid", including a missing key, selects simple cells.
        this.cellType = "eventHybrid".equals(RefreshScheduler.getInstance().config.getString("cellType")) ? CELLTYPE_HYBRID : CELLTYPE_SIMPLE;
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
        Dictionary eventDigest = (Dictionary) RefreshScheduler.getInstance().config.get("eventDigest");

        // When the config has an "eventDigest", section 0 opens the digest page and never reaches
        // the row lookup below.
        if (eventDigest != null && indexPath.section == 0) {
            this.host.replaceFragment(WebViewController.newInstance(eventDigest.getString("url"), eventDigest.getString("title")));
            return;
        }

        Dictionary dict = dictionaryForSectionRow(indexPath);
        // An event with a link, detail or image opens a detail list titled by its display date.
        // Otherwise its description is shown as web content.
        if (dict.get("eventLink") != null || dict.get("eventDetail") != null || dict.get("eventImageURL") != null) {
            MainActivity host = this.host;
            SectionedListController vc = new EventsSection(dict);
            vc.args.putString("pageTitle", dict.getString("eventDisplayDate"));
            host.replaceFragment(vc);
            return;
        }

        this.host.replaceFragment(WebViewController.newInstanceWithString(dict.getString("eventDescription"), dict.getString("eventTitle")));
    }

    @Override
    public String titleForHeaderInSection(int section) {
        Dictionary sectionDict = (Dictionary) RefreshScheduler.getInstance().eventSections.get(section);
        return sectionDict.getString("sectionTitle");
    }
}
