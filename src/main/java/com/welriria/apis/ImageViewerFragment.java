/*
 * Shows one image full screen with zoom, a title and back and close buttons. The constructor
 * attaches an argument bundle that already holds `rotatable` as true, so callers can add
 * `pageTitle` before the fragment is shown. `onCreate` caches the hosting `MainActivity`, and
 * `onCreateView` inflates the layout and reads the title from the arguments. It also wires the
 * back button and a layout-change listener to the image view, and caps zoom at the screen density
 * value. As a `TouchListener`, `showBars` keeps the system bars hidden.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ui.TouchListener;
import app.core2.MainApplication;
import app.main.MainActivity;
import com.welriria.core.TouchImageView;

public class ImageViewerFragment extends androidx.fragment.app.Fragment implements TouchListener {

    // ============================================================
    // Members
    // ============================================================
    public TouchImageView imageView;
    public ImageButton closeButton;
    public final Bundle args;
    public MainActivity host;
    public TextView titleView;
    public boolean zoomEnabled;
    public boolean imageLoaded;

    // ============================================================
    // Creator
    // ============================================================
    public ImageViewerFragment() {
        // Attaching the bundle here makes `args` and later `getArguments()` calls refer to the
        // same bundle, so values put into `args` before display are what `onCreateView` reads.
        this.setArguments(new Bundle());
        this.args = getArguments();
        this.args.putBoolean("rotatable", true);
    }

    // ============================================================
    // Lifecycle
    // ============================================================
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `showBars` uses `host`, so it relies on `onCreate` having run first.
        this.host = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.imageviewer, container, false);

        this.imageView = view.findViewById(R.id.imageView);
        this.titleView = view.findViewById(R.id.name);
        this.titleView.setText(getArguments().getString("pageTitle"));
        view.findViewById(R.id.backButton).setOnClickListener(new ActionClickListener(this, 4));
        this.closeButton = view.findViewById(R.id.closeButton);

        this.imageView.addOnLayoutChangeListener(new ImageLayoutListener(this, 0));
        // The maximum zoom follows `MainApplication.density`, so the zoom limit differs from one
        // screen density to another.
        this.imageView.setMaxZoom(MainApplication.density);

        return view;
    }

    // ============================================================
    // Behavior
    // ============================================================
    @Override
    public final void showBars(boolean animated) {
        // `animated` is ignored, and the bars are hidden rather than shown.
        this.host.setSystemBarsVisible(false);
    }

}
