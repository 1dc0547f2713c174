/*
 * Shows a dismissible info dialog asking the user to allow broadcasts. While the dialog is
 * started, it listens on the app's local broadcaster for two upload actions. The filter is built
 * in onCreateView and registered in onStart, so registration relies on the view being created
 * first. onStop unregisters the same receiver.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.core2.MainApplication;
import app.core2.StravaUploader;

public class BroadcastFragment extends DialogFragment {
    public IntentFilter filter;
    /**
     * Final, so the same receiver object that onStart registers is the one onStop unregisters.
     */
    public final ConnectionReceiver receiver = new ConnectionReceiver(1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_info, container, false);
        ImageButton infoDismissButton = view.findViewById(R.id.infoDismissButton);
        TextView infoText = view.findViewById(R.id.infoText);
        infoText.setText(R.string.allowBroadcast);
        infoDismissButton.setOnClickListener(new NoticeClickListener(1));
        // A new filter is built each time the view is inflated, and onStart registers whichever
        // filter is current.
        this.filter = new IntentFilter();
        this.filter.addAction(StravaUploader.stravaErrorAction);
        this.filter.addAction(StravaUploader.stravaAuthorizedAction);
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        MainApplication.localBroadcaster.registerReceiver(this.receiver, this.filter);
    }

    @Override
    public final void onStop() {
        MainApplication.localBroadcaster.unregisterReceiver(this.receiver);
        super.onStop();
    }
}
