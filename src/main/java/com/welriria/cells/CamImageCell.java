/*
 * Shows one camera's latest image in a cell, with the title either overlaid on the image or shown
 * in the base cell's title view. The camera is tracked by its name because the camera list can be
 * reordered. On a list change, update finds the index again; on other broadcasts it redraws only
 * when the broadcast names this cell's index.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.welriria.app.R;

import plist.Dictionary;

import app.core2.AppUtils;
import app.core2.CamManager;
import app.core2.MainApplication;

public class CamImageCell extends BaseCell {
    private String camName;
    public int camIndex;

    TextView overlayTitle;

    public CamImageCell(Context context) {
        super( context);
    }

    private void showImage() {
        try {
            Bitmap bitmap = CamManager.getInstance().getCamImage(camIndex);
            if( bitmap != null) {
                // With a bitmap, the placeholder image is made INVISIBLE, which keeps its layout
                // space; without one, the placeholder comes back and the old picture is cleared.
                backgroundImageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.INVISIBLE);
            }
            else {
                imageView.setVisibility(VISIBLE);
                backgroundImageView.setImageBitmap(null);
            }
        } catch( Exception | OutOfMemoryError e) { }
    }

    @Override
    public void update(Intent intent) {
        if( intent == null || CamManager.CAMS_UPDATED_ACTION.equals( intent.getAction())) {
            // Starts from the stored index, which is kept if no camera has camName; e.g. a camera
            // moved from index 2 to 0 is found by name, and 0 is written back to "camIndex".
            camIndex = dictionary.getInt("camIndex");
            int size = CamManager.getInstance().cams.items.size();
            for( int i = 0; i < size; ++i) {  // find the camera we want in the new list; arrays may have been reordered
                Dictionary camData = (Dictionary) CamManager.getInstance().cams.get(i);
                if( camData.getString("name").equals( camName)) {  // name does not change, order may
                    camIndex = i;
                    dictionary.put( i, "camIndex");
                    break;
                }
            }
            // With 3 cameras left and a stored index of 4, the index becomes 2; an empty list
            // gives -1, which skips setTitle.
            if( camIndex >= CamManager.getInstance().cams.items.size()) camIndex = CamManager.getInstance().cams.items.size() - 1; /// maybe cams were removed
            if( camIndex >= 0) setTitle();
            showImage();
        }
        else {
            // Single-camera and other broadcasts redraw only when their noteIndex extra equals
            // this cell's index; a missing extra reads as -1.
            if( intent.getIntExtra( "noteIndex", -1) == camIndex) showImage();
        }
    }

    @Override
    public void unregister() {
        MainApplication.localBroadcaster.unregisterReceiver(receiver);
    }

    @Override
    public TextView setTitle() {
        String title = dictionary.getString("shortName");
        if( title == null) {
            Dictionary camData = (Dictionary) CamManager.getInstance().cams.get(camIndex);
            // Without a configured shortName, the camera's camShortName is used, falling back to
            // its full name.
            title = camData.getString( camData.getString("camShortName") == null ? "name" : "camShortName");
        }
        if( dictionary.getBoolean("overlayTitle")) {
            overlayTitle.setVisibility( VISIBLE);
            overlayTitle.setText( title);
            if( dictionary.map.containsKey("smallSize")) {
                float smallSize = dictionary.getFloat("smallSize");
                overlayTitle.setTextSize( smallSize);
            }
            // The shadow blur is half the text size: dark behind light text (luminance above 0.5),
            // light behind dark text.
            overlayTitle.setShadowLayer( overlayTitle.getTextSize() / 2, 0, 0, AppUtils.luminance(textTintColor) > 0.5 ? 0xBB000000 : 0xBBFFFFFF); // add shadow
            return null;
        }
        // Because the derived title is stored, later calls read it from shortName and no longer
        // look up the camera.
        dictionary.put( title, "shortName");
        return super.setTitle();
    }

    public CamImageCell(Context context, Dictionary dict) {
        super(context, R.layout.cam_image_cell, dict);

        overlayTitle = (TextView) findViewById(R.id.overlaytitle);
        if( overlayFace != null) overlayTitle.setTypeface( overlayFace);
        filter.addAction( CamManager.CAMS_UPDATED_ACTION);  // change of list
        filter.addAction( CamManager.CAM_UPDATED_ACTION);  // change of one cam
        filter.addAction( ".networkOn");
        // camName must be read before update(null) below, which matches cameras by it; the
        // receiver registered here stays until unregister is called.
        camName = dict.getString("camName");
        setImage();
        MainApplication.localBroadcaster.registerReceiver(receiver, filter);

        if( standardFace != null) title.setTypeface( standardFace);
        update(null);
    }
}
