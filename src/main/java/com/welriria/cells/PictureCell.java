/*
 * Shows a background picture in a cell. The picture is either a single configured image or a
 * random pick from a "carousel" list, which changes at most once a minute when the cell is
 * resumed. A title can be overlaid on the picture, taken from the cell's shortName or from its
 * page's fragmentTitle.
 */
package com.welriria.cells;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.app.R;

import java.util.Random;

import plist.Dictionary;
import plist.DictionaryList;

import app.core2.AppUtils;
import app.core2.MainApplication;

public class PictureCell extends BaseCell {
    TextView overlayTitle;
    Random rand;
    DictionaryList carousel;    // list of images
    /**
     * Time of the last carousel change in ms; 0 means no picture has been chosen yet.
     */
    long lastAdvance;


    public PictureCell(Context context) {
        super(context);
    }


    public void checkAdvance() {
        // The first call always picks a picture; later calls pick only after more than 60,000 ms,
        // and the random index may repeat the current picture. The carousel must not be empty,
        // since nextInt(0) throws.
        if( lastAdvance == 0 || System.currentTimeMillis() - lastAdvance > 1000*60) {
            int nextPic = rand.nextInt( carousel.items.size());
            setBackgroundImage(carousel.get( nextPic).toString());   // advance the picture
            lastAdvance = System.currentTimeMillis();
        }
    }

    @Override
    public void resume() {
        // A single-image cell has no carousel to advance.
        if (carousel == null) return;
        checkAdvance();
    }

    @Override
    public void unregister() {
        MainApplication.localBroadcaster.unregisterReceiver(receiver);
    }

    @Override
    public TextView setTitle() {
        if( dictionary.getBoolean("overlayTitle")) {
            overlayTitle.setVisibility( VISIBLE);
            String title = dictionary.getString("shortName");
            if( title != null) overlayTitle.setText( title);
            else {
                // Without a shortName, the fragmentTitle of the page found for this cell's
                // dictionary is used; if no page is found, the text is empty.
                Dictionary metaData = app.findPage( dictionary);  // check if there is a top level title
                overlayTitle.setText(metaData != null ? metaData.getString("fragmentTitle") : null);
            }
            if( dictionary.map.containsKey("smallSize")) {
                float smallSize = dictionary.getFloat("smallSize");
                overlayTitle.setTextSize( smallSize);
            }
            // The shadow blur is half the text size: dark behind light text (luminance above 0.5),
            // light behind dark text.
            overlayTitle.setShadowLayer( overlayTitle.getTextSize() / 2, 0, 0, AppUtils.luminance(textTintColor) > 0.5 ? 0xBB000000 : 0xBBFFFFFF); // add shadow
            return null;
        }
        return super.setTitle();
    }


    public PictureCell(Context context, Dictionary dict) {
        super( context, R.layout.picture_cell, dict);

        overlayTitle = (TextView) findViewById(R.id.overlaytitle);
        if( overlayFace != null) overlayTitle.setTypeface( overlayFace);
        if( dict.getBoolean("imageModeFit")) backgroundImageView.setScaleType( ImageView.ScaleType.CENTER_INSIDE);

        carousel = (DictionaryList) dict.get("carousel");
        // A carousel cell gets its button disabled and the Random that checkAdvance needs; only
        // the single-image branch calls setTitle.
        if( carousel != null) {
            button.setEnabled( false);
            rand = new Random();
            checkAdvance();
            MainApplication.localBroadcaster.registerReceiver(receiver, filter);
        }
        else {
            setBackgroundImage( dict.getString("image"));   // set the background image
            setTitle();
        }
    }

}
