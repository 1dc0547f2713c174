/*
 * Tells the refresh layout whether its child can still scroll toward the top.
 */
package ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Pull-to-refresh may start only when the list cannot scroll further up. */
public final class ScrollUpCallback implements SwipeRefreshLayout.OnChildScrollUpCallback {
    public final int kind;

    public ScrollUpCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
        // A null child counts as unable to scroll, so the pull is allowed; -1 asks about scrolling
        // upward.
        return child != null && child.canScrollVertically(-1);
    }
}
