/*
 * Displays up to three prompt/value pairs from the cell's "keys" list, beside an optional tinted
 * image. The constructor binds the text views, applies fonts and layout options, and registers for
 * settings-changed and data-updated broadcasts. update runs once at the end of construction and
 * again on each broadcast. It refreshes every text and the image from AppSession.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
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

public class DoubleCell extends BaseCell {

    int keyCount;
    /**
     * Three slots each, so the "keys" list must hold at most three entries.
     */
    TextView[] prompts = new TextView[3];
    TextView[] values = new TextView[3];
    RelativeLayout stack2;
    RelativeLayout  imageContainer;
    ImageView animationView;
    DictionaryList keys;

    public DoubleCell(Context context) {super( context);}

    @Override
    public void unregister() {
        MainApplication.localBroadcaster.unregisterReceiver(receiver);
    }

    @Override
    public void update(Intent intent) {
        String key;
        for( int i = 0; i < keyCount; ++i) {
            Dictionary keyInfo = (Dictionary) keys.get(i);
            // A configured "prompt" overrides the prompt AppSession derives for the key.
            prompts[i].setText( keyInfo.getString("prompt") != null ? keyInfo.getString("prompt") : AppSession.getInstance().getPrompt( keyInfo));
            values[i].setText(AppSession.getInstance().getDisplayValue( keyInfo));
        }

        // A configured image name wins; otherwise the current weatherIcon value is used, and with
        // neither the image area is removed from the layout.
        if( (key = dictionary.getString("image")) == null) {  // if specified in configuration
            Dictionary weatherIcon = AppSession.getInstance().currentValues.getDictionary("weatherIcon");
            if( weatherIcon != null) key = weatherIcon.getString("value");
        }
        if( key != null) {
            imageContainer.setVisibility( VISIBLE);
            imageView.setImageDrawable( MainApplication.getTintedDrawableByName( tintColor, key));  // get the drawable and tint it
        }
        else imageContainer.setVisibility(GONE);
    }

    public DoubleCell(Context context, Dictionary dict) {
        this( context, R.layout.double_cell, dict);
    }

    /**
     * Taking the layout as a parameter lets a caller use another layout, which must provide the
     * same view ids.
     */
    public DoubleCell(Context context, int resource, Dictionary dict) {
        super(context, resource, dict);

        filter.addAction( SettingsFragment.settingsChangedAction);
        filter.addAction( AppSession.dataUpdatedAction);

        // By default the label1–3 views show the prompts and prompt1–3 show the values;
        // swapDisplayValues reverses the pairing.
        if( dictionary.getBoolean("swapDisplayValues")) {
            prompts[0] = (TextView) findViewById(R.id.prompt1);
            prompts[1] = (TextView) findViewById(R.id.prompt2);
            prompts[2] = (TextView) findViewById(R.id.prompt3);
            values[0] = (TextView) findViewById(R.id.label1);
            values[1] = (TextView) findViewById(R.id.label2);
            values[2] = (TextView) findViewById(R.id.label3);
        }
        else {
            prompts[0] = (TextView) findViewById(R.id.label1);
            prompts[1] = (TextView) findViewById(R.id.label2);
            prompts[2] = (TextView) findViewById(R.id.label3);
            values[0] = (TextView) findViewById(R.id.prompt1);
            values[1] = (TextView) findViewById(R.id.prompt2);
            values[2] = (TextView) findViewById(R.id.prompt3);
        }
        keys = (DictionaryList) dictionary.get("keys");
        keyCount = keys.items.size();

        stack2 = (RelativeLayout) findViewById(R.id.stack2);
        if( keyCount < 3) stack2.setVisibility( View.GONE);   // only 2 pairs
        imageContainer = (RelativeLayout) findViewById(R.id.imageContainer);
        // Only a positive promptSize overrides the layout's prompt text size, and fonts are
        // applied only to the slots in use.
        float promptSize = dictionary.getFloat("promptSize");
        for( int i = 0; i < keyCount; ++i) {
            if( standardFace != null) values[i].setTypeface( standardFace);
            if( dictionary.getBoolean("valuesOnly")) prompts[i].setVisibility( View.GONE);
            else {
                if( titleFace != null) prompts[i].setTypeface( titleFace);
                if( promptSize > 0) prompts[i].setTextSize( promptSize);
            }
        }
        // Unless fillEqually is set, the image area stops sharing weight and gets a fixed width of
        // 50 dp in pixels, e.g. 100 px at a density of 2.
        if( !dictionary.getBoolean("fillEqually")) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
            params.weight = 0;
            params.width = (int) (MainApplication.density * 50);
            imageContainer.setLayoutParams( params);
        }

        // With allowAlert, the session's alert animation, if there is one, is shown in the alert
        // view and started at once.
        if( dictionary.getBoolean("allowAlert")) {
            animationView = (ImageView) findViewById( R.id.alertAnimationView);  // substitute animation
            AnimationDrawable animation = AppSession.getInstance().alertAnimation;
            if (animation != null) {
                animationView.setImageDrawable(animation);
                animation.start();
            }
        }
        setTitle();
        setImage();
        // The receiver stays registered until unregister is called; update(null) fills the views
        // before any broadcast arrives.
        MainApplication.localBroadcaster.registerReceiver(receiver, filter);
        update(null);
    }
}
