/*
 * Pre-draw hook whose kind picks the target. Kind 0 enlarges a HomeView's scale until the view is
 * at least as tall as its parent. Every other kind passes the decision to a WebListViewController.
 * Returning false cancels the pending draw so the re-laid-out view is drawn instead.
 */
package com.welriria.apis;

import android.view.View;
import android.view.ViewTreeObserver;

import com.welriria.core.HomeView;

public final class LayoutPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final int kind;
    public final Object target;

    public LayoutPreDrawListener(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onPreDraw() {
        switch(this.kind) {
            case 0: {
                HomeView homeView = (HomeView)this.target;
                float scale = homeView.scale;
                boolean proceed = true;
                // Stretch the view to fill its parent's height
                if(scale <= 1f) {
                    int parentHeight = ((View)homeView.getParent()).getHeight();
                    int height = homeView.getHeight();
                    if(parentHeight > height) {
                        // Example: a parent 1200 pixels tall and a view 800 pixels tall give a
                        // scale of 1200 / 800 = 1.5. Once the scale is above 1 this branch is
                        // skipped, so the stretch is applied once.
                        homeView.scale = (float)parentHeight / height;
                        homeView.requestLayout();
                        // Skipping this frame avoids drawing at the old size before requestLayout
                        // takes effect.
                        proceed = false;
                    }
                }

                return proceed;
            }
            default: {
                WebListViewController controller = (WebListViewController)this.target;
                // Once the controller's height scale is above 1 every draw proceeds. Until then,
                // computeHeightScale decides whether this frame is drawn.
                return WebListViewController.getHeightScale(controller) <= 1f ? controller.computeHeightScale() : true;
            }
        }
    }
}
