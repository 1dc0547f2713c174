package com.welriria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welriria.cells.BaseCell;
import com.welriria.cells.ScrollingCell;

import app.core2.MainApplication;

import plist.Dictionary;
import plist.DictionaryList;

/**
 * The Home board. Children come in the order of the sections of the Home plist given to
 * setViews: the section's header (if it has one) across the full width, then its tiles in one row,
 * each as wide as its "widthMultiple" share (default 1). Sizes are in dp; a section key wins over
 * the same key at the top level. The board is as tall as its content; scale stretches every height
 * so that a short board fills its parent (see LayoutPreDrawListener).
 */
public class HomeView extends ViewGroup {
    public int defaultSpacing = 8;
    public float scale = 1f;
    Dictionary homeDict;
    int[] lefts = new int[0], tops = new int[0];

    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViews(Dictionary dict) {
        homeDict = dict;
        // "itemSpacing" at the top level sets the spacing used wherever a section gives none.
        if (dict.getInt("itemSpacing") > 0)
            defaultSpacing = dict.getInt("itemSpacing");
        // A new board is measured unstretched first.
        scale = 1f;
        requestLayout();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Strips space their buttons with their own "itemSeparation" (1 dp when unset).
        if (child instanceof ScrollingCell) {
            float separation = ((ScrollingCell) child).dictionary.getFloat("itemSeparation");
            ((ScrollingCell) child).configureSeparator(separation > 0 ? separation : 1);
        }
    }

    private float value(Dictionary sect, String key, float fallback) {
        if (sect.map.containsKey(key)) return sect.getFloat(key);
        if (homeDict.map.containsKey(key)) return homeDict.getFloat(key);
        return fallback;
    }

    private int px(float dp) {
        return (int) (dp * MainApplication.density);
    }

    private static boolean holds(DictionaryList cells, Object cellDict) {
        for (Object c : cells.items)
            if (c == cellDict) return true;
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        lefts = new int[count];
        tops = new int[count];
        int y = 0;
        int index = 0;
        if (homeDict != null) {
            DictionaryList sections = (DictionaryList) homeDict.get("sections");
            for (Dictionary sect : sections.items) {
                int inset = px(value(sect, "insets", defaultSpacing));
                int spacing = px(value(sect, "itemSpacing", defaultSpacing));
                // header or line across the full width
                if (sect.get("header") != null && index < count && !(getChildAt(index) instanceof BaseCell)) {
                    View head = getChildAt(index);
                    head.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int height = (int) (head.getMeasuredHeight() * scale);
                    head.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    lefts[index] = 0;
                    tops[index] = y;
                    y += height;
                    index++;
                }
                // the tiles of this section that were built (a cell that failed to load is absent)
                DictionaryList cells = (DictionaryList) sect.get("cells");
                int first = index;
                float units = 0;
                while (index < count && getChildAt(index) instanceof BaseCell && holds(cells, ((BaseCell) getChildAt(index)).dictionary)) {
                    float multiple = ((BaseCell) getChildAt(index)).dictionary.getFloat("widthMultiple");
                    units += multiple > 0 ? multiple : 1;
                    index++;
                }
                if (index == first) continue;
                int free = width - 2 * inset - spacing * (index - first - 1);
                int[] widths = new int[index - first];
                for (int i = first; i < index; i++) {
                    float multiple = ((BaseCell) getChildAt(i)).dictionary.getFloat("widthMultiple");
                    widths[i - first] = (int) (free * (multiple > 0 ? multiple : 1) / units);
                }
                // row height: "cellHeight" dp, else "relHeight" times a one-unit tile's width, else
                // the tallest tile; "maxHeight" caps it
                float cellHeight = value(sect, "cellHeight", 0);
                float relHeight = value(sect, "relHeight", 0);
                float maxHeight = value(sect, "maxHeight", 0);
                int height;
                if (cellHeight > 0)
                    height = px(cellHeight);
                else if (relHeight > 0)
                    height = (int) (relHeight * free / units);
                else {
                    height = 0;
                    for (int i = first; i < index; i++) {
                        getChildAt(i).measure(MeasureSpec.makeMeasureSpec(widths[i - first], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        height = Math.max(height, getChildAt(i).getMeasuredHeight());
                    }
                }
                if (maxHeight > 0 && height > px(maxHeight))
                    height = px(maxHeight);
                height = (int) (height * scale);
                y += (int) (inset * scale);
                int x = inset;
                for (int i = first; i < index; i++) {
                    getChildAt(i).measure(MeasureSpec.makeMeasureSpec(widths[i - first], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    lefts[i] = x;
                    tops[i] = y;
                    x += widths[i - first] + spacing;
                }
                y += height + (int) (inset * scale);
            }
        }
        // anything left over (not matched to a section) is stacked below at full width
        for (; index < count; index++) {
            View child = getChildAt(index);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            lefts[index] = 0;
            tops[index] = y;
            y += child.getMeasuredHeight();
        }
        setMeasuredDimension(width, y);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = Math.min(getChildCount(), lefts.length);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.layout(lefts[i], tops[i], lefts[i] + child.getMeasuredWidth(), tops[i] + child.getMeasuredHeight());
        }
    }
}
