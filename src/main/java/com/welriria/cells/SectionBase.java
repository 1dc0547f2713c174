/*
 * Base for section header and divider views. It inflates the given layout and sets the tint and
 * background from the dictionary's "hfTintColor" and "hfBackgroundColor", falling back to shared
 * defaults. Those defaults are read at construction, so the static setters must run before
 * sections are built.
 */
package com.welriria.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import plist.Dictionary;

import app.core2.AppUtils;

public abstract class SectionBase extends RelativeLayout {

    public static int defaultBackgroundColor, defaultTintColor;
    public static Typeface defaultTypeface;
    public int tintColor;
    public int backgroundColor;

    public SectionBase(Context ctx, int resID, Dictionary dict) {
        super(ctx, null, 0);
        LayoutInflater inf = LayoutInflater.from(ctx);
        inf.inflate(resID, this);
        tintColor = defaultTintColor;
        backgroundColor = defaultBackgroundColor;
        if (dict != null) {
            String s = dict.getString("hfBackgroundColor");
            if (s != null)
                backgroundColor = AppUtils.parseColor(s);
            else
                backgroundColor = defaultBackgroundColor;
            s = dict.getString("hfTintColor");
            if (s != null)
                tintColor = AppUtils.parseColor(s);
        }
        setBackgroundColor(backgroundColor);
    }

    public static void setDefaultBackgroundColor(String s) {
        // A missing color gives 0, a transparent background.
        defaultBackgroundColor = s != null ? AppUtils.parseColor(s) : 0;
    }

    /**
     * A missing tint takes the cells' foregroundColor as it is at call time.
     */
    public static void setDefaultTintColor(String s) {
        if (s != null)
            defaultTintColor = AppUtils.parseColor(s);
        else
            defaultTintColor = BaseCell.foregroundColor;
    }

}
