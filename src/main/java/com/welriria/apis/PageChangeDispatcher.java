/*
 * Acts as a ViewPager2 page-change callback in one of two modes, fixed by the constructor. In kind
 * 0 it only forwards page selection to the onboarding fragment's selectDot and ignores scrolling.
 * In kind 1, target is a list of callbacks and every event is passed to each of them in list
 * order; nothing in this class adds to that list. A change to the list during dispatch surfaces as
 * an IllegalStateException that wraps the ConcurrentModificationException.
 */
package com.welriria.apis;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public final class PageChangeDispatcher extends ViewPager2.OnPageChangeCallback {
    //<editor-fold desc="Instance Variables">
    public final Object target;
    public final int kind; // 0 = onboarding fragment, 1 = ArrayList (dispatch)
    //</editor-fold>

    //<editor-fold desc="Initialization">
    public PageChangeDispatcher(OnboardingFragment fragment) {
        kind = 0;
        target = fragment;
    }

    public PageChangeDispatcher() {
        kind = 1;
        // The list starts empty; 3 is only its initial capacity.
        target = new ArrayList<>(3);
    }
    //</editor-fold>

    //<editor-fold desc="Overrides: OnPageChangeCallback">
    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // Kind 0 has no use for scroll progress.
        if (kind != 1) {
            return;
        }

        // The for-each iterator throws ConcurrentModificationException if the list is altered
        // while events are being dispatched.
        try {
            for (ViewPager2.OnPageChangeCallback callback : (ArrayList<ViewPager2.OnPageChangeCallback>) target) {
                callback.onPageScrolled(position, offset, offsetPixels);
            }
        } catch (ConcurrentModificationException e) {
            throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (kind != 1) {
            return;
        }

        try {
            for (ViewPager2.OnPageChangeCallback callback : (ArrayList<ViewPager2.OnPageChangeCallback>) target) {
                callback.onPageScrollStateChanged(state);
            }
        } catch (ConcurrentModificationException e) {
            throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e);
        }
    }

    @Override
    public final void onPageSelected(int position) {
        if (kind != 1) {
            ((OnboardingFragment) target).selectDot(position);
            return;
        }

        try {
            for (ViewPager2.OnPageChangeCallback callback : (ArrayList<ViewPager2.OnPageChangeCallback>) target) {
                callback.onPageSelected(position);
            }
        } catch (ConcurrentModificationException e) {
            throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e);
        }
    }
    //</editor-fold>
}
