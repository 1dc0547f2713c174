/*
 * Detail list for one lift. onCreate filters the fixed KEYS table down to keys the lift dictionary
 * has usable values for, and each visible key becomes one row of a single section. Tapping any row
 * opens a map page for the lift, titled with its name.
 */
package com.welriria.apis;

import android.os.Bundle;

import java.util.ArrayList;

import plist.ConfigNumber;
import plist.ConfigValue;
import plist.Dictionary;

public final class LiftDetailController extends SectionedListController {
    // null marks the end of the list
    public static final String[] KEYS = {
            "hasPath",
            "hf_slope",
            "he_difficulty",
            "ha_elevation",
            "hb_verticalRise",
            "hc_miles",
            "hd_minutes",
            "hz_description",
            null
    };
    public final Dictionary lift;
    public final ArrayList<String> visibleKeys = new ArrayList<>(6);
    public boolean hasTrack;

    /**
     * Each row gets its own view type equal to its row index, which lets holderForType look up
     * that row's key in visibleKeys.
     */
    @Override
    public final int viewTypeAt(IndexPath path) {
        return path.row;
    }

    @Override // com.welriria.apis.SectionedListController
    public final int numberOfSections() {
        return 1;
    }

    @Override // com.welriria.apis.SectionedListController
    public final int numberOfRowsInSection(int section) {
        return visibleKeys.size();
    }

    public LiftDetailController(Dictionary lift) {
        this.lift = lift;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // visibleKeys is filled only here, so the list reports no rows until onCreate has run.
        int n = 0;
        while (true) {
            String key = KEYS[n];
            if (key == null) {
                return;
            }
            ConfigValue val = lift.get(key);
            // A key is kept when it has a value that is not a ConfigNumber, or is a ConfigNumber
            // whose text is non-empty; a number that prints as "" is dropped.
            if (val != null && ((val instanceof ConfigNumber == false || val.toString().isEmpty() == false)))
                visibleKeys.add(KEYS[n]);
            n++;
        }
    }

    @Override
    public final void tappedAt(IndexPath path) {
        androidx.fragment.app.Fragment fragment = MapScrollViewController.newInstance(lift, 1);
        Bundle bundle = fragment.getArguments();
        bundle.putString("pageTitle", lift.getString("name"));
        pa.replaceFragment(fragment);
    }

    @Override // com.welriria.apis.SectionedListController
    public final BaseRowHolder holderForType(int viewType) {
        // The description row gets a web holder, the slope row a detail holder, and every other
        // key a plain row holder.
        String key = (String) visibleKeys.get(viewType);
        if (key.equals("hz_description")) {
            return new WebRowHolder(this, 2);
        }
        if (key.equals("hf_slope")) {
            return new DetailRowHolder(this, 3);
        }
        return new RowViewHolder(this, 4);
    }
}
