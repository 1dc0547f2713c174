/*
 * Lays out a strip's buttons in a line and sizes them from the dictionary of the nearest BaseCell
 * ancestor. onMeasure measures the children at their full length along the scroll axis but reports
 * only the size from the incoming spec, so any overflow is reached by scrolling. Touch handling is
 * split in two: onInterceptTouchEvent watches for a move past the touch slop and then takes over
 * the gesture. onTouchEvent then scrolls with scrollTo, clamped to the laid-out content length.
 * The two methods share lastPosition and dragging.
 */
package com.welriria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welriria.cells.BaseCell;
import com.welriria.cells.SectionDivider;

import app.core2.MainApplication;

import plist.Dictionary;

/**
 * The scrolling row (or column, for "scrollVertical") of a ScrollingCell: its buttons and the
 * dividers between them, side by side, dragged with a finger when they do not fit. Button sizes
 * come from the owning strip's dictionary: "fitWidth"/"fitHeight" share the length equally,
 * "buttonWidth"/"buttonHeight" are dp, "buttonRelWidth" is a fraction of the strip's width;
 * otherwise a button is square.
 */
public class ScrollingCellView extends LinearLayout {
    /**
     * Finger coordinate along the scroll axis. It is set on ACTION_DOWN in onInterceptTouchEvent
     * and updated on every move in onTouchEvent.
     */
    float lastPosition;
    /**
     * Reset on each ACTION_DOWN and set once the finger passes the touch slop.
     */
    boolean dragging;

    public ScrollingCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Dictionary stripDictionary() {
        // Stops at the first parent that is not a ViewGroup, such as the view root. It returns
        // null when the view is detached or has no BaseCell above it.
        for (ViewGroup parent = (ViewGroup) getParent(); parent != null; parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null)
            if (parent instanceof BaseCell) return ((BaseCell) parent).dictionary;
        return null;
    }

    public void addCell(BaseCell cell) {
        Dictionary strip = stripDictionary();
        // The orientation is read again on every add, and defaults to horizontal when no strip
        // dictionary is found.
        setOrientation(strip != null && strip.getBoolean("scrollVertical") ? VERTICAL : HORIZONTAL);
        // When a strip dictionary is found, onMeasure overwrites these sizes before layout.
        addView(cell, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Dictionary strip = stripDictionary();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boolean vertical = getOrientation() == VERTICAL;
        int cells = 0, dividers = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BaseCell) cells++;
            else if (getChildAt(i) instanceof SectionDivider) {
                // dividers keep the size set by configureSeparator
                ViewGroup.LayoutParams line = ((SectionDivider) getChildAt(i)).divider.getLayoutParams();
                // Negative layout values such as MATCH_PARENT (-1) are counted as 0.
                dividers += Math.max(vertical ? line.height : line.width, 0);
            }
        }
        float density = MainApplication.density;
        for (int i = 0; i < getChildCount(); i++) {
            // Without a strip dictionary, every button keeps its current layout params.
            if (!(getChildAt(i) instanceof BaseCell) || strip == null) continue;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getChildAt(i).getLayoutParams();
            if (vertical) {
                params.width = LayoutParams.MATCH_PARENT;
                // This branch is reached only for a BaseCell, so cells is at least 1. For example,
                // height 600, dividers 10 and 4 cells give 147 px each, with the integer remainder
                // lost.
                if (strip.getBoolean("fitHeight")) params.height = (height - dividers) / cells;
                else if (strip.getFloat("buttonHeight") > 0) params.height = (int) (strip.getFloat("buttonHeight") * density);
                else params.height = width;
            } else {
                // The dp value is scaled by density, so 40 dp at density 2.5 gives 100 px.
                params.height = strip.getFloat("buttonHeight") > 0 ? (int) (strip.getFloat("buttonHeight") * density) : LayoutParams.MATCH_PARENT;
                // This uses the same equal-share rule as fitHeight: width 1080, no dividers and 3
                // cells give 360 each.
                if (strip.getBoolean("fitWidth")) params.width = (width - dividers) / cells;
                else if (strip.getFloat("buttonWidth") > 0) params.width = (int) (strip.getFloat("buttonWidth") * density);
                else if (strip.getFloat("buttonRelWidth") > 0) params.width = (int) (strip.getFloat("buttonRelWidth") * width);
                else params.width = height;
            }
        }
        // children are measured at their full length; only this view's own size is the spec's
        if (vertical)
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        else
            super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
        // Replaces the unbounded measured length with the spec size, so the view keeps its slot
        // while its children extend past it.
        setMeasuredDimension(width, height);
    }

    /**
     * Uses positions from the last layout, so before any layout, or with no children, it returns
     * 0.
     */
    private int contentLength() {
        int length = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            length = Math.max(length, getOrientation() == VERTICAL ? child.getBottom() : child.getRight());
        }
        return length;
    }

    private float position(MotionEvent event) {
        return getOrientation() == VERTICAL ? event.getY() : event.getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // a drag past the touch slop scrolls the strip instead of tapping a button
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastPosition = position(event);
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(position(event) - lastPosition) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            dragging = true;
            // Stops ancestors from intercepting, so an outer scroller cannot take the rest of the
            // drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Returning true sends the rest of the gesture to onTouchEvent, and the touched button
        // receives ACTION_CANCEL instead of a tap.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The finger movement is reversed: a finger moving 30 px left gives delta +30, which
            // scrolls the content toward its end.
            int delta = (int) (lastPosition - position(event));
            lastPosition = position(event);
            boolean vertical = getOrientation() == VERTICAL;
            // With 900 px of content in a 600 px strip, the scroll range is 0..300. Content that
            // fits gives 0, so nothing moves.
            int max = Math.max(0, contentLength() - (vertical ? getHeight() : getWidth()));
            int current = vertical ? getScrollY() : getScrollX();
            int target = Math.max(0, Math.min(max, current + delta));
            if (vertical) scrollTo(0, target);
            else scrollTo(target, 0);
        }
        // Consumes every event so that later moves keep arriving here.
        return true;
    }
}
