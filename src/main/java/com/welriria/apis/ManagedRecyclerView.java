/*
 * Swipe helper that keeps a reference to its list controller, which FragmentResultHandler uses to
 * find and remove the swiped row.
 */
package com.welriria.apis;

import android.content.Context;

public final class ManagedRecyclerView extends swipe.SwipeHelper {
    public final SectionedListController listController;

    public ManagedRecyclerView(SectionedListController sc, Context context) {
        super(context);
        listController = sc;
    }
}
