package com.welriria.apis;

import android.content.Context;

/**
 * Keeps its list so swipe handling can reach that list's adapter and rows.
 */
public final class ManagedRecyclerView extends z6.j {
    public final SectionedListFragment listAdapter;

    public ManagedRecyclerView(SectionedListFragment sc, Context context) {
        super(context);
        listAdapter = sc;
    }
}
