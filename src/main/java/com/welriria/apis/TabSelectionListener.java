/*
 * Serves tab selection for two kinds of host, chosen by `tabType`. Type 0 treats the host as a
 * `PushViewController`: it stores the tab position and rebuilds the adapter. Any other value
 * treats the host as a `SignInFragment`: it stores the position as the display mode and refreshes
 * the form. Reselecting a tab repeats the selection only for type 0, and unselect events are
 * ignored.
 */
package com.welriria.apis;

public final class TabSelectionListener implements com.google.android.material.tabs.TabLayout.OnTabSelectedListener {
    public final int tabType;
    public final androidx.fragment.app.Fragment host;

    public TabSelectionListener(androidx.fragment.app.Fragment fragment, int tabType) {
        this.tabType = tabType;
        this.host = fragment;
    }

    @Override
    public final void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {
    }

    @Override
    public final void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
        switch (this.tabType) {
            case 0:
                // The casts assume `tabType` matches the host's class; a mismatch throws
                // `ClassCastException`.
                PushViewController poll = (PushViewController) this.host;
                poll.activeTabIndex = tab.getPosition();
                poll.resetAdapter();
                return;
            default:
                SignInFragment host = (SignInFragment) this.host;
                // Tab positions are 0 or 1, so tab input only ever sets sign-up or sign-in, never
                // mode 2.
                host.displayMode = tab.getPosition();
                host.updateForMode();
                return;
        }
    }

    @Override
    public final void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {
        switch (this.tabType) {
            case 0:
                // Reselecting a tab runs the same handling as a new selection, so the adapter is
                // rebuilt again.
                onTabSelected(tab);
                return;
            default:
                return;
        }
    }
}
