/*
 * Fades the panel in or out over 300 ms by animating alpha, switching between VISIBLE and GONE
 * around the animation.
 */
package com.welriria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The map selector bar (bottombar): shown and hidden with a fade.
 */
public class FadingPanel extends LinearLayout {

    public FadingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisible(boolean visible) {
        // Cancelling first stops a running fade-out, whose end action would otherwise hide the
        // panel after it is shown again.
        animate().cancel();
        if (visible) {
            if (getVisibility() != View.VISIBLE) {
                setAlpha(0f);
                setVisibility(View.VISIBLE);
            }
            animate().alpha(1f).setDuration(300).setListener(null);
        } else if (getVisibility() == View.VISIBLE) {
            animate().alpha(0f).setDuration(300).withEndAction(() -> setVisibility(View.GONE));
        }
    }
}
