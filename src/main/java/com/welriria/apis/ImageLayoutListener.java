/*
 * Reacts to layout changes for two owners, picked by kind: kind 0 fits the image in an
 * ImageViewerFragment, any other kind calls MapViewController.handleLayoutPass. For the image, the
 * minimum zoom is set on each layout so the image can never shrink below filling its view, and the
 * starting zoom is applied once, after which the fragment's imageLoaded flag is set.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.core2.MainApplication;

public final class ImageLayoutListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final androidx.fragment.app.Fragment owner;

    public ImageLayoutListener(androidx.fragment.app.Fragment fragment, int i) {
        this.kind = i;
        this.owner = fragment;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ImageViewerFragment viewerFragment;

        switch (kind) {
            case 0:
                viewerFragment = (ImageViewerFragment) owner;
                Drawable drawable = viewerFragment.imageView.getDrawable();
                // No drawable yet, or one with no intrinsic size, is skipped until a later layout.
                if (drawable == null) return;
                int intrinsicWidth = drawable.getIntrinsicWidth();
                int intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) return;
                float width = viewerFragment.imageView.getWidth();
                float height = viewerFragment.imageView.getHeight();
                float min = height / (float) intrinsicHeight;
                // The larger ratio fills the view in both directions; a 1000×800 view and a
                // 500×200 image give ratios 2 and 4, so zoom 4.
                float zoom = Math.max(width / (float) intrinsicWidth, min);
                viewerFragment.imageView.setMinZoom(zoom);
                if (viewerFragment.imageView.getCurrentZoom() < zoom) {
                    viewerFragment.imageView.setZoom(zoom);
                }
                // The starting zoom is applied only on the first usable layout; later ones just
                // keep the minimum.
                if (viewerFragment.imageLoaded) {
                    return;
                }
                if (viewerFragment.zoomEnabled) {
                    viewerFragment.imageView.setZoom(zoom);
                } else if (intrinsicHeight < height) {
                    viewerFragment.imageView.setZoom(MainApplication.density);
                } else {
                    viewerFragment.imageView.setZoom(MainApplication.density * min);
                }
                viewerFragment.imageLoaded = true;
                return;
            default:
                MapViewController.handleLayoutPass((MapViewController) owner);
        }
    }
}
