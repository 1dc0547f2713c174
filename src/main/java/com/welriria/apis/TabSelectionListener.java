package com.welriria.apis;

/**
 * Shared by PushViewController (tabType 0) and SignInFragment (any other type). The host must
 * match its type or the cast throws.
 */
public final class TabSelectionListener implements Y3.d_2 {
    public final int tabType;
    public final androidx.fragment.app.C_2 host;

    public TabSelectionListener(androidx.fragment.app.C_2 fragment, int tabType) {
        this.tabType = tabType;
        this.host = fragment;
    }

    private final void c(Y3.g_2 tab) {
    }

    @Override
    public final void a(Y3.g_2 tab) {
        switch (this.tabType) {
            case 0:
                PushViewController poll = (PushViewController) this.host;
                poll.activeTabIndex = tab.b;
                poll.resetAdapter();
                return;
            default:
                SignInFragment host = (SignInFragment) this.host;
                host.displayMode = tab.b;
                host.updateForMode();
                return;
        }
    }

    /**
     * Only the push list repeats the selection handling here, and the sign-in dialog ignores this
     * callback.
     */
    @Override
    public final void b(Y3.g_2 tab) {
        switch (this.tabType) {
            case 0:
                a(tab);
                return;
            default:
                return;
        }
    }
}
