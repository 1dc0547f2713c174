/*
 * Lists the entries of the bundled Acknowledgements plist in one section, one subtitle row per
 * entry, and opens an entry's license text in a web view when its accessory is tapped. onCreate
 * loads the list and drops the ical4k entry when the settings have no eventTypeICS value. The row
 * count, the row binding in SubtitleRowHolder mode 0 and the accessory taps all index this same
 * list by row.
 */
package com.welriria.apis;

import android.os.Bundle;

import app.core2.AppUtils;
import app.core2.MainApplication;
import app.core2.RefreshScheduler;
import plist.Dictionary;
import plist.DictionaryList;

public class AcknowledgementsController extends SectionedListController {
    public DictionaryList acknowledgements;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.acknowledgements =
                (DictionaryList) AppUtils.loadPlist(null, "Acknowledgements");

        // Walks from the last index down, so removing an item does not shift the indices still to
        // be visited.
        for (int index = this.acknowledgements.items.size(); --index >= 0;) {
            // An entry that fails the cast or the lookup is kept, and the loop goes on to the next
            // one.
            try {
                final Dictionary item = (Dictionary) this.acknowledgements.get(index);
                final String name = item.getString("name");
                if (name.equals("ical4k")) {
                    if (RefreshScheduler.getInstance().settings.getString("eventTypeICS") == null)
                        this.acknowledgements.remove(index);
                }
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public final BaseRowHolder holderForType(int type) {
        // Mode 0 makes the holder bind its rows from acknowledgements.
        return new SubtitleRowHolder(this, 0);
    }

    @Override
    public final int numberOfSections() {
        return 1;
    }

    @Override
    public final int numberOfRowsInSection(int i) {
        return this.acknowledgements.items.size();
    }

    @Override
    public final void onStart() {
        super.onStart();
        MainApplication.logScreenView("Action", this.args.getString("pageTitle"));
    }

    @Override
    public final void tappedAt(IndexPath indexPath) {
    }

    @Override
    public final void tappedAccessoryAt(IndexPath ip) {
        final Dictionary item = (Dictionary) this.acknowledgements.get(ip.row);

        // The licenseType value names an asset under license/. For example, a licenseType of MIT
        // reads license/MIT.txt.
        final String licensePath = "license/" + item.get("licenseType") + ".txt";
        final String license = AppUtils.readAsset(licensePath);

        final String html =
                item.get("copyright") +
                license + "<p>" + item.get("url");
        final WebViewController controller =
                WebViewController.newInstanceWithString(html, item.getString("name"));
        pa.replaceFragment(controller);
    }
}
