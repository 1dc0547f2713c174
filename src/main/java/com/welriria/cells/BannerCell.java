/*
 * Fills a banner cell from the shared banner notice. The notice's message becomes the cell text,
 * and its optional url and title are written into the cell's configuration dictionary before
 * setTitle is called.
 */
package com.welriria.cells;

import android.content.Context;
import android.widget.TextView;

import com.welriria.app.R;

import plist.Dictionary;

import app.core2.NoticeManager;

public class BannerCell extends BaseCell {

    public BannerCell(Context context) {
        super(context);
    }

    public BannerCell(Context context, Dictionary dict) {
        super(context, R.layout.banner_cell, dict);

        TextView text = (TextView) findViewById(R.id.message);

        Dictionary banner = NoticeManager.getInstance().bannerNotice;
        String note = banner.getString( "message");
        String url = banner.getString( "url");
        // With a url, the text gains a tap hint and the url is stored for the cell; without one,
        // the cell's button is disabled.
        if( url != null && url.length() > 0) {
            note += " Tap for more information\u2026";
            dict.put( url, "url");
        }
        else button.setEnabled(false);

        // A non-empty title becomes the cell's shortName; otherwise the cell is flagged to hide
        // its title.
        String title = banner.getString( "title");
        if( title != null && title.length() != 0) dict.put( title, "shortName");
        else dict.put( Boolean.TRUE, "hideTitle");

        setTitle();

        if( standardFace != null) text.setTypeface( standardFace);
        text.setText(note);         // set the text message
    }

}
