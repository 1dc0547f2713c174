/*
 * Shows one event dictionary as a single section, with the event title as its header and up to
 * three rows: image, link and detail. numberOfRowsInSection assigns each present row a consecutive
 * index. viewTypeAt uses the row as the view type, and holderForType maps that type back to a
 * holder. A tap opens a web view with the event link or its detail text.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;
import app.core2.MainApplication;
import app.core2.RefreshScheduler;
import plist.Dictionary;

public final class EventsSection extends SectionedListController {
    public final Dictionary dictionary;

    /**
     * Row indices set by numberOfRowsInSection; -1 marks a row that is absent.
     */
    public int imageRow;
    public int linkRow;
    public int detailRow;

    public EventsSection(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public final int numberOfSections() {
        return 1;
    }

    @Override
    public final String titleForHeaderInSection(int section) {
        return dictionary.getString("eventTitle");
    }

    @Override
    public final int viewTypeAt(IndexPath indexPath) {
        // The row number doubles as the view type, and holderForType compares it against the
        // stored row indices.
        return indexPath.row;
    }

    @Override
    public final int numberOfRowsInSection(int section) {
        // Example: with an image URL but no link or detail, imageRow is 0, linkRow is 1, detailRow
        // stays -1, and the count is 2. Without an image, linkRow becomes 0.
        int row = 0;

        if (dictionary.get("eventImageURL") != null) {
            imageRow = row++;
        }

        // The link row is always counted, even when the event has neither link nor detail.
        linkRow = row++;

        if (dictionary.get("eventLink") != null ||
                dictionary.get("eventDetail") != null) {
            detailRow = row++;
        }

        return row;
    }

    @Override
    public final void onStart() {
        super.onStart();

        MainApplication.logScreenView("Events & Deals", "Event: " + dictionary.getString("eventTitle"));
    }

    @Override
    public final BaseRowHolder holderForType(int type) {
        // Depends on numberOfRowsInSection having assigned the indices; a type matching none of
        // them returns null.
        if (type == imageRow) {
            return new ImageCellHolder(this, 3);
        }
        else if (type == linkRow) {
            return new WebRowHolder(this, 1);
        }
        else if (type == detailRow) {
            return new InfoRowHolder(this, 1);
        }

        return null;
    }

    @Override
    public final void tappedAt(IndexPath indexPath) {
        Dictionary event = dictionary;

        final String eventLink = event.getString("eventLink");
        final String eventTitle = event.getString("eventTitle");

        String eventDetail = event.getString("eventDetail");
        WebViewController wvc;

        // A link takes precedence, and the detail string is used only when no link exists.
        if (eventLink != null) {
            wvc = WebViewController.newInstance(eventLink, eventTitle);
        }
        else {
            wvc = WebViewController.newInstanceWithString(eventDetail, eventTitle);
        }

        pa.replaceFragment(wvc);
    }

    public final ActionReceiver receiver = new ActionReceiver(this, 7);

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Resets every row index to -1 before any count, so absent rows never match a view type.
        imageRow = linkRow = detailRow = -1;

        // Pairs the receiver with a filter for the event-row action.
        lReceiver = receiver;
        lFilter = new IntentFilter(RefreshScheduler.EVENT_ROW_ACTION);
        showFirstHeader = true;
    }
}
