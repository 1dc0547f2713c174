/*
 * Displays up to three prompt/value pairs from the cell's "keys" list, plus a scrolling alert
 * banner; the first pair may show a weather icon image instead of value text. The constructor
 * binds views, picks typefaces and sizes, hides unused stacks, and registers for settings-changed
 * and data-updated broadcasts. update runs once at the end of construction and again on each
 * broadcast. It first syncs the alert banner with AppSession, then refreshes the pairs.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriria.apis.SettingsFragment;
import com.welriria.app.R;

import plist.Dictionary;
import plist.DictionaryList;

import app.core2.AppSession;
import app.core2.MainApplication;

public class FlexCell extends BaseCell {

    ImageView alertView;
    ImageView icon0;
    LinearLayout bottomStack;
    RelativeLayout avContainer;
    RelativeLayout stack1;
    RelativeLayout stack0;
    RelativeLayout stack2;
    TextView alertText;
    DictionaryList keys;
    TextView[] prompts = new TextView[3];
    TextView[] values = new TextView[3];
    int keyCount;
    Typeface valueFace;
    Typeface promptFace;

    public FlexCell(Context context) {
        super(context);
    }

    /**
     * Acts only on a change, so repeated updates don't restart the scroll. When a message appears
     * while the banner is hidden, the banner is shown and its animations started. When the message
     * is gone while the banner is visible, they are stopped and the banner hidden. Both casts rely
     * on the session's alert animation being present while an alert message is set.
     */
    private void doAnimate() {
        if( !dictionary.getBoolean("allowAlert")) return;
        if( AppSession.getInstance().alertMessage != null) {
            if( avContainer.getVisibility() == View.GONE) {
                avContainer.setVisibility( View.VISIBLE);
                alertView.setImageDrawable(AppSession.getInstance().alertAnimation);
                ((AnimationDrawable) alertView.getDrawable()).start();
                Animation scroller = AnimationUtils.loadAnimation( app, R.anim.scroller);
                alertText.setText( AppSession.getInstance().alertMessage);
                alertText.startAnimation(scroller);
            }
        } else if( avContainer.getVisibility() == View.VISIBLE) {
            ((AnimationDrawable) alertView.getDrawable()).stop();
            alertText.clearAnimation();
            avContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void unregister() {
        MainApplication.localBroadcaster.unregisterReceiver(receiver);
    }

    @Override
    public void update(Intent intent) {
        doAnimate();
        for( int i = 0; i < keyCount; ++i) {
            Dictionary keyval = (Dictionary) keys.get(i);
            prompts[i].setText( AppSession.getInstance().getPrompt( keyval));
            // Only slot 0 may show an icon, and its value text is then left unchanged; every key
            // entry needs a "key" string, since slot 0's is compared with equals.
            if( i == 0 && keyval.getString("key").equals("weatherIcon")) {
                AppSession.getInstance().setIconImage(keyval, icon0, tintColor);  // use best forecast icon if desired
            }
            else values[i].setText(AppSession.getInstance().getDisplayValue( keyval));
        }
    }

    public FlexCell(Context context, Dictionary dict) {
               super( context, R.layout.flex_cell, dict);

        filter.addAction( SettingsFragment.settingsChangedAction);
        filter.addAction( AppSession.dataUpdatedAction);

        // Swapping exchanges both the views and the typefaces, so each typeface stays with its
        // view: value00–02 always get titleFace and prompt00–02 always get standardFace.
        if( dictionary.getBoolean("swapDisplayValues")) {
            prompts[0] = (TextView) findViewById(R.id.value00);
            prompts[1] = (TextView) findViewById(R.id.value01);
            prompts[2] = (TextView) findViewById(R.id.value02);
            values[0] = (TextView) findViewById(R.id.prompt00);
            values[1] = (TextView) findViewById(R.id.prompt01);
            values[2] = (TextView) findViewById(R.id.prompt02);
            promptFace = titleFace;
            valueFace = standardFace;
        }
        else {
            prompts[0] = (TextView) findViewById(R.id.prompt00);
            prompts[1] = (TextView) findViewById(R.id.prompt01);
            prompts[2] = (TextView) findViewById(R.id.prompt02);
            values[0] = (TextView) findViewById(R.id.value00);
            values[1] = (TextView) findViewById(R.id.value01);
            values[2] = (TextView) findViewById(R.id.value02);
            promptFace = standardFace;
            valueFace = titleFace;
        }

        stack1 = (RelativeLayout) findViewById(R.id.stack1);
        stack2 = (RelativeLayout) findViewById(R.id.stack2);
        bottomStack = (LinearLayout) findViewById(R.id.bottomStack);
        icon0 = (ImageView) findViewById(R.id.icon0);
        alertView = (ImageView) findViewById( R.id.alertAnimation);
        alertText = (TextView) findViewById( R.id.alertText);
        avContainer = (RelativeLayout) findViewById( R.id.av_container);

        keys = (DictionaryList) dictionary.get("keys");
        keyCount = keys.items.size();
        boolean valsOnly = dictionary.getBoolean("valuesOnly");

        float promptSize = dictionary.getFloat("promptSize");   // custom font sizes
        float valueSize = dictionary.getFloat("valueSize");

        // E.g. one key hides both stack1 and stack2, and two keys hide stack2 only.
        if( keyCount < 3) stack2.setVisibility( View.GONE);   // only 2 pairs
        if( keyCount < 2) stack1.setVisibility( View.GONE);   // only 1 pair
        for( int i = 0; i < keyCount; ++i) {
            if( valueFace != null) values[i].setTypeface( valueFace);
            // Autosizing is turned off first because a TextView ignores setTextSize while
            // autosizing is on; only positive configured sizes are applied.
            if( valueSize > 0) {
                values[i].setAutoSizeTextTypeWithDefaults( TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                values[i].setTextSize(valueSize);
            }
            if( valsOnly) prompts[i].setVisibility( View.GONE);  // if only need the value
            else {
                if( promptFace != null) prompts[i].setTypeface(promptFace);
                if( promptSize > 0) {
                    prompts[i].setAutoSizeTextTypeWithDefaults( TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                    prompts[i].setTextSize(promptSize);
                }
            }
        }

        // The image view is removed unless the configuration names an image, and hideTitle removes
        // the whole bottom stack.
        if( !dictionary.map.containsKey("image")) imageView.setVisibility( View.GONE);
        if( dictionary.getBoolean("hideTitle")) bottomStack.setVisibility( View.GONE);

        setTitle();
        setImage();
        MainApplication.localBroadcaster.registerReceiver(receiver, filter);
        update(null);
    }
}
