/*
 * List adapter with two modes. In mode 0 each position maps to a key from LiftsConfig's
 * detailKeys, and getView turns that key into a label and a formatted value read from the lift
 * dictionary. In mode 1 each position is one tab entry, shown with a tinted or untinted icon, a
 * title and an optional explanation. Rows are recycled through convertView, with their looked-up
 * child views cached in its tag.
 */
package com.welriria.apis;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welriria.activity.TabViewController;

import app.core2.AppUtils;
import app.core2.LiftsConfig;
import app.core2.MainApplication;
import main.IconRowHolder;
import app.main.MainActivity;
import plist.BoolValue;
import plist.Dictionary;
import plist.DictionaryList;

public final class ListItemAdapter extends BaseAdapter {
    // 0: detail rows of a lift, 1: entries of a tab list
    public final int mode;
    public final Object source;
    /**
     * Holds the LayoutInflater in mode 0 and the DictionaryList of entries in mode 1; source holds
     * the lift dictionary or the tab controller to match.
     */
    public final Object items;

    public ListItemAdapter(MainActivity host, Dictionary lift) {
        mode = 0;
        source = lift;
        items = LayoutInflater.from(host);
    }

    public ListItemAdapter(TabViewController tabs, DictionaryList tabItems) {
        mode = 1;
        source = tabs;
        items = tabItems;
    }

    @Override
    public final int getCount() {
        if (mode == 0) {
            // The mode 0 count comes from the shared detailKeys list, not from the lift, so every
            // configured key gets a row.
            return LiftsConfig.getInstance().detailKeys.items.size();
        }
        return ((DictionaryList) items).items.size();
    }

    @Override
    public final Object getItem(int pos) {
        // Returns the position itself; row content is produced only in getView.
        return pos;
    }

    @Override
    public final long getItemId(int pos) {
        return pos;
    }

    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {
        TextPair pair;
        if (mode == 0) {
            Dictionary dict = (Dictionary) source;
            String key = LiftsConfig.getInstance().detailKeys.get(pos).toString();
            // A recycled row reuses the TextPair in its tag, which skips the findViewById calls.
            if (convertView == null) {
                convertView = ((LayoutInflater) items).inflate(R.layout.xrow_detail, parent, false);
                pair = new TextPair();
                pair.firstText = convertView.findViewById(R.id.title);
                pair.secondText = convertView.findViewById(R.id.txtDetail);
                convertView.setTag(pair);
            } else {
                pair = (TextPair) convertView.getTag();
            }
            if (key.equals("status")) {
                pair.firstText.setText("Status");
                // The stored status number is used as an index into statusNames.
                pair.secondText.setText(LiftsConfig.statusNames[(int) ((BoolValue) dict.get("status")).longValue]);
            } else if (key.equals("times")) {
                pair.firstText.setText("Hours");
                String text = dict.getString("liftHours");
                // liftHours takes precedence; times is shown only when liftHours is absent.
                if (text != null) {
                    pair.secondText.setText(dict.getString("liftHours"));
                } else {
                    pair.secondText.setText(dict.getString("times"));
                }
            } else if (key.equals("duration")) {
                pair.firstText.setText("Travel Time");
                Object[] args = new Object[1];
                args[0] = (float) ((BoolValue) dict.get("duration")).value;
                // %.2g keeps two significant digits with the default locale, e.g. 12.4 gives "12
                // Minutes" and 7.25 gives "7.3 Minutes".
                pair.secondText.setText(String.format("%.2g Minutes", args));
            } else if (key.equals("rise")) {
                pair.firstText.setText("Vertical Rise");
                // Rise and length use LiftsConfig's siUnits flag, so their units follow the
                // app-wide setting rather than the lift.
                pair.secondText.setText(AppUtils.formatDistance((float) ((BoolValue) dict.get("rise")).value, LiftsConfig.getInstance().siUnits));
            } else if (key.equals("length")) {
                pair.firstText.setText("Length");
                pair.secondText.setText(AppUtils.formatDistance((float) ((BoolValue) dict.get("length")).value, LiftsConfig.getInstance().siUnits));
            } else if (key.equals("type")) {
                pair.firstText.setText("Type");
                pair.secondText.setText(MainApplication.getStringByName(dict.getString("type")));
            } else if (key.equals("capacity")) {
                pair.firstText.setText("Capacity");
                pair.secondText.setText(dict.getString("capacity") + " Passengers");
            } else if (key.equals("restaurant")) {
                pair.firstText.setText("Food");
                // Restaurant and restroom share the services option list, and the stored number
                // selects the entry.
                pair.secondText.setText(LiftsViewController.getServicesOptions()[(int) ((BoolValue) dict.get("restaurant")).longValue]);
            } else if (key.equals("skipatrol")) {
                pair.firstText.setText("Ski Patrol");
                pair.secondText.setText(LiftsViewController.getPatrolOptions()[(int) ((BoolValue) dict.get("skipatrol")).longValue]);
            } else if (key.equals("restroom")) {
                pair.firstText.setText("Restrooms");
                pair.secondText.setText(LiftsViewController.getServicesOptions()[(int) ((BoolValue) dict.get("restroom")).longValue]);
            }
            return convertView;
        }
        TabViewController ctrl = (TabViewController) source;
        IconRowHolder holder;
        if (convertView == null) {
            convertView = ctrl.getLayoutInflater().inflate(R.layout.row_iconlabel, parent, false);
            holder = new IconRowHolder();
            holder.titleView = convertView.findViewById(R.id.lblTitle);
            holder.detailView = convertView.findViewById(R.id.lblExplain);
            holder.iconView = convertView.findViewById(R.id.imgIcon);
            convertView.setTag(holder);
        } else {
            holder = (IconRowHolder) convertView.getTag();
        }
        Dictionary item = (Dictionary) ((DictionaryList) items).get(pos);
        // With keepIconColor the image is shown as is; otherwise it is tinted with the tab
        // controller's iconColor.
        if (item.getBoolean("keepIconColor")) {
            holder.iconView.setImageDrawable(MainApplication.getDrawableByName(item.getString("image")));
        } else {
            holder.iconView.setImageDrawable(MainApplication.getTintedDrawableByName(ctrl.iconColor, item.getString("image")));
        }
        holder.titleView.setText(item.getString("fragmentTitle"));
        String description = item.getString("explainText");
        // A missing or empty explainText sets the detail line to GONE, so it takes no space in the
        // row.
        if (description != null && description.length() > 0) {
            holder.detailView.setVisibility(View.VISIBLE);
            holder.detailView.setText(description);
        } else {
            holder.detailView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
