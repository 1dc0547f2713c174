/*
 * Row holder for the tracking summary row of the track view. bind reads the row's dictionary from
 * the controller to set the title, icon, box colors and up to three prompt/value pairs. A switch
 * turns tracking on or off through AppContext's mode, and afterwards always shows the state read
 * back from AppContext rather than the tap itself. The data button is tagged "today", so
 * BaseRowHolder passes a tap on it to tappedButtonAt with that text.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.core2.AppContext;
import app.core2.AppUtils;
import app.core2.DeviceRegistry;
import app.core2.MainApplication;
import plist.Dictionary;
import plist.DictionaryList;

public final class TrackInfoHolder extends BaseRowHolder implements CompoundButton.OnCheckedChangeListener {
    public DictionaryList keys;
    public int boxTint;
    public final TextView statusView;
    public final SwitchCompat trackSwitch;
    public final TextView[] promptViews = new TextView[3];
    public final TextView[] valueViews = new TextView[3];
    public final TextView titleView;
    public final RelativeLayout rowOne;
    public final RelativeLayout rowTwo;
    public final LinearLayout valuesContainer;
    public final LinearLayout boxLayout;
    public final ImageView iconView;
    public final TrackViewController trackViewController;
    /**
     * True only while updateSwitch sets the switch, so onCheckedChanged can ignore the change that
     * call causes.
     */
    public boolean updating;

    public TrackInfoHolder(TrackViewController tvc) {
        super(tvc, tvc.vInflater.inflate(R.layout.row_trackinfo, tvc.recyclerView, false));
        trackViewController = tvc;
        View v = itemView;
        titleView = (TextView) v.findViewById(R.id.txtTitle);
        ImageButton btnViewData = (ImageButton) v.findViewById(R.id.btnViewData);
        btnViewData.setTag("today");
        btnViewData.setOnClickListener(this);
        statusView = (TextView) v.findViewById(R.id.descText);
        trackSwitch = (SwitchCompat) v.findViewById(R.id.switchTrack);
        trackSwitch.setOnCheckedChangeListener(this);
        promptViews[0] = (TextView) v.findViewById(R.id.lblPrompt1);
        promptViews[1] = (TextView) v.findViewById(R.id.lblPrompt2);
        promptViews[2] = (TextView) v.findViewById(R.id.lblPrompt3);
        valueViews[0] = (TextView) v.findViewById(R.id.lblValue1);
        valueViews[1] = (TextView) v.findViewById(R.id.lblValue2);
        valueViews[2] = (TextView) v.findViewById(R.id.lblValue3);
        rowOne = (RelativeLayout) v.findViewById(R.id.rlRow1);
        rowTwo = (RelativeLayout) v.findViewById(R.id.rlRow2);
        valuesContainer = (LinearLayout) v.findViewById(R.id.valuesContainer);
        boxLayout = (LinearLayout) v.findViewById(R.id.boxLayout);
        iconView = (ImageView) v.findViewById(R.id.icon);
        // All text in the row is tinted once here with the homesection color; bind later recolors
        // only statusView.
        int textColor = MainApplication.instance.getColor(R.color.homesection);
        BaseRowHolder.tintTextViews(v, textColor);
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
        if (updating) {
            return;
        }
        // Tracking is read as bit value 4 of AppContext's mode.
        boolean wasTracking = (AppContext.getInstance().mode & 4) != 0;
        // Switching on also needs checkNotificationsOnSwitch to pass. E.g. with tracking off, a
        // switch-on that fails the check leaves both values false, so nothing is applied and
        // updateSwitch turns the switch back off.
        boolean wantTracking = isChecked && TrackViewController.checkNotificationsOnSwitch(this.trackViewController, trackSwitch);
        if (wasTracking != wantTracking) {
            // Mode 4 is applied to start and mode 20 to stop; nothing is applied when the wanted
            // state already holds.
            AppContext.getInstance().applyMode(wantTracking ? 4 : 20);
        }
        updateSwitch();
    }

    @Override // com.welriria.apis.BaseRowHolder
    public final void bind(IndexPath path) {
        Dictionary row = TrackViewController.getDictionaryForSectionRow(this.trackViewController, path);
        DictionaryList keyList = (DictionaryList) row.get("keys");
        this.keys = keyList;
        // Both rows are reset to visible first because a recycled holder may have hidden them for
        // an earlier row. Then one key hides both rows, two keys hide only rowTwo, and three show
        // both.
        rowTwo.setVisibility(View.VISIBLE);
        rowOne.setVisibility(View.VISIBLE);
        if (keyList.items.size() < 3) {
            rowTwo.setVisibility(View.GONE);
        }
        if (keys.items.size() < 2) {
            rowOne.setVisibility(View.GONE);
        }
        valuesContainer.setVisibility(row.getBoolean("hideValues") ? View.GONE : View.VISIBLE);
        setEnabledState(false);
        // A boxTintColor entry replaces the default homesection color and is used only for
        // statusView's text.
        if (row.get("boxTintColor") != null) {
            boxTint = AppUtils.parseColor(row.getString("boxTintColor"));
        } else {
            boxTint = MainApplication.instance.getColor(R.color.homesection);
        }
        String title = row.getString("title");
        titleView.setText(title);
        statusView.setTextColor(boxTint);
        // boxRounded takes precedence over boxBackgroundColor; with neither set, the
        // unselected_alpha color is used.
        if (row.getBoolean("boxRounded")) {
            boxLayout.setBackgroundResource(R.drawable.roundedbutton);
        } else if (row.get("boxBackgroundColor") != null) {
            boxLayout.setBackgroundColor(AppUtils.parseColor(row.getString("boxBackgroundColor")));
        } else {
            boxLayout.setBackgroundColor(MainApplication.instance.getColor(R.color.unselected_alpha));
        }
        Drawable icon = MainApplication.getDrawableByName(row.getString("image"));
        iconView.setImageDrawable(icon);
        int n = keys.items.size();
        // Fills one prompt/value pair per key in key order, with the value text from
        // DeviceRegistry.describe.
        for (int i = 0; i < n; i++) {
            Dictionary item = (Dictionary) keys.get(i);
            promptViews[i].setText(item.getString("prompt"));
            String text = DeviceRegistry.getInstance().describe(item);
            valueViews[i].setText(text);
        }
        updateSwitch();
    }

    /**
     * Mirrors AppContext's tracking bit on the switch and label: "Stop Tracking" when on, "Start
     * Tracking" when off.
     */
    public final void updateSwitch() {
        updating = true;
        boolean tracking = true;
        if ((AppContext.getInstance().mode & 4) == 0) {
            tracking = false;
        }
        trackSwitch.setChecked(tracking);
        String label = trackSwitch.isChecked() ? "Stop Tracking" : "Start Tracking";
        statusView.setText(label);
        updating = false;
    }
}
