/*
 * Tile showing up to three prompt/value pairs from its "keys" list, with each value described by
 * the device registry, plus a greeting title and a status-tinted icon. The constructor wires the
 * three rows, hides unused ones, styles them, registers for data, state, settings, account and
 * lead-user broadcasts, and calls update once with no intent. update rewrites every row each time
 * but changes the title only on the first build or on account and lead-user changes.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriria.apis.SettingsFragment;

import plist.Dictionary;
import plist.DictionaryList;

import app.core2.AccountManager;
import app.core2.AppContext;
import app.core2.AppUtils;
import app.core2.DeviceRegistry;
import app.core2.LeaderManager;
import app.core2.MainApplication;

public class TrackerCellShort extends BaseCell {

    DictionaryList keys;
    /**
     * Row i uses prompts[i] and values[i]. The loops index these arrays by key position, so keys
     * must have at most three entries.
     */
    TextView[] prompts = new TextView[3], values = new TextView[3];
    RelativeLayout stack0, stack1, stack2;
    ImageView titleBackground;

    public TrackerCellShort(Context ctx) {
        super(ctx);
    }

    public TrackerCellShort(Context ctx, Dictionary _dictionary) {
        super(ctx, R.layout.cell_tracker_short, _dictionary);

        filter.addAction(DeviceRegistry.ACTION_DATA_UPDATED);
        filter.addAction(AppContext.ACTION_STATE_CHANGED);
        filter.addAction(SettingsFragment.settingsChangedAction);
        filter.addAction(AccountManager.ACTION_CHANGED);
        filter.addAction(LeaderManager.LEAD_USER_UPDATED);

        // By default prompts go to the value1–3 views and values to label2–4; swapDisplayValues
        // reverses that.
        boolean swapValues = _dictionary.getBoolean("swapDisplayValues");

        if (swapValues) {
            prompts[0] = (TextView) findViewById(R.id.label2);
            prompts[1] = (TextView) findViewById(R.id.label3);
            prompts[2] = (TextView) findViewById(R.id.label4);
            values[0] = (TextView) findViewById(R.id.value1);
            values[1] = (TextView) findViewById(R.id.value2);
            values[2] = (TextView) findViewById(R.id.value3);
        } else {
            prompts[0] = (TextView) findViewById(R.id.value1);
            prompts[1] = (TextView) findViewById(R.id.value2);
            prompts[2] = (TextView) findViewById(R.id.value3);
            values[0] = (TextView) findViewById(R.id.label2);
            values[1] = (TextView) findViewById(R.id.label3);
            values[2] = (TextView) findViewById(R.id.label4);
        }

        keys = (DictionaryList)_dictionary.get("keys");

        stack1 = (RelativeLayout)findViewById(R.id.stack1);
        stack2 = (RelativeLayout)findViewById(R.id.stack2);
        // Rows are hidden from the end: two keys hide the third stack, and one key hides the
        // second and third.
        if (keys.items.size() < 3) {
            stack2.setVisibility(GONE);
        }
        if (keys.items.size() < 2) {
            stack1.setVisibility(GONE);
        }
        // A promptSize of 0 or less keeps the layout size. valuesOnly hides the prompts, so their
        // font settings are skipped.
        float customPromptSize = _dictionary.getFloat("promptSize");
        int cnt = keys.items.size();
        for (int i = 0; i < cnt; ++ i) {
            if (standardFace != null)
                values[i].setTypeface(standardFace);
            if (_dictionary.getBoolean("valuesOnly"))
                prompts[i].setVisibility(GONE);
            else {
                if (titleFace != null)
                    prompts[i].setTypeface(titleFace);
                if (customPromptSize > 0)
                    prompts[i].setTextSize(customPromptSize);
            }
        }


        titleBackground = (ImageView)findViewById(R.id.titleBackground);
        titleBackground.setImageDrawable(MainApplication.getDrawableByName(_dictionary.getString(kHomeCellTitleBackgroundImage)));
        // The title background color acts as a color filter on the title background drawable, not
        // as a view background.
        if (_dictionary.map.containsKey(kHomeCellTitleBackgroundColor))
            titleBackground.setColorFilter(AppUtils.parseColor(_dictionary.getString(kHomeCellTitleBackgroundColor)));

        setImage();
        setTitle();
        // titleColor overrides the text tint for the top title view only and must follow setTitle,
        // because formatTitle does not reset it.
        if (_dictionary.getString("titleColor") != null)
            title.setTextColor(AppUtils.parseColor(_dictionary.getString("titleColor")));

        filter.addAction(DeviceRegistry.ACTION_DATA_UPDATED);
        filter.addAction(AppContext.ACTION_STATE_CHANGED);
        filter.addAction(SettingsFragment.settingsChangedAction);
        filter.addAction(AccountManager.ACTION_CHANGED);
        filter.addAction(LeaderManager.LEAD_USER_UPDATED);
        // The receiver stays registered until unregister. update then runs at once with a null
        // intent, so the title gets set.
        MainApplication.localBroadcaster.registerReceiver(receiver, filter);
        update(null);
    }

    @Override
    public void update(Intent intent) {
        // hideUserInfo clears the title on every update. Otherwise the title is rewritten only for
        // a null intent or an account or lead-user change, so data and state broadcasts leave it
        // alone: it greets the current lead user by display_name, or shows shortName when there is
        // none.
        if (dictionary.getBoolean("hideUserInfo")) {
            title.setText(null);
        } else if (intent == null || AccountManager.ACTION_CHANGED.equals(intent.getAction()) || LeaderManager.LEAD_USER_UPDATED.equals(intent.getAction())) {
            if (LeaderManager.getInstance().currentUserId != null) {
                title.setText("Welcome Back " + LeaderManager.getInstance().currentUserInfo.getString("display_name"));
            } else
                title.setText(dictionary.getString("shortName"));
        }
        // When bit 4 of the app mode is set the icon is tinted green. Otherwise it takes
        // tintColor, or no filter (0) with keepIconColor.
        if ((AppContext.getInstance().mode & 4) != 0)
            imageView.setColorFilter(0xff00ff00);
        else
            imageView.setColorFilter(dictionary.getBoolean("keepIconColor")? 0 : tintColor);
        // Each row is refilled from its key's prompt and the registry's description of that key
        // dictionary.
        for (int i = 0; i < keys.items.size(); ++ i) {
            Dictionary keyDict = (Dictionary)keys.get(i);
            prompts[i].setText(keyDict.getString("prompt"));
            values[i].setText(DeviceRegistry.getInstance().describe(keyDict));
        }
    }

    /**
     * Drops the receiver registered in the constructor.
     */
    @Override
    public void unregister() {
        MainApplication.localBroadcaster.unregisterReceiver(receiver);
    }
}
