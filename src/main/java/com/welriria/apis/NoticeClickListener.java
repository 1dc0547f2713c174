/*
 * Click handler whose mode selects the action. Mode 0 opens the pending popup notice from
 * NoticeManager as a web page in a fragment tagged "noticePopup". Every other mode starts Strava
 * authorisation through StravaUploader.
 */
package com.welriria.apis;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.core2.MainApplication;
import app.core2.NoticeManager;
import app.core2.StravaUploader;

public final class NoticeClickListener implements View.OnClickListener {
    public final int mode;

    public NoticeClickListener(int i) {
        this.mode = i;
    }

    @Override
    public final void onClick(View view) {
        switch(this.mode) {
            case 0: {
                NoticeManager manager = NoticeManager.getInstance();
                if(manager.hasPopupNotice()) {
                    try {
                        // Any exception while reading the notice or adding the fragment is printed
                        // and the click is otherwise ignored.
                        FragmentManager fragmentManager = MainApplication.currentActivity.getSupportFragmentManager();
                        String url = manager.popupNotice.getString("url");
                        // Only show the notice popup once
                        if(fragmentManager.findFragmentByTag("noticePopup") == null) {
                            // The notice's "url" and "title" entries become the web page and its
                            // heading.
                            WebViewController controller = WebViewController.newInstance(url, manager.popupNotice.getString("title"));
                            MainApplication.currentActivity.addFragment(controller, "noticePopup");
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                return;
            }
            default:
                // All nonzero modes take this path.
                StravaUploader.getInstance().openAuthorization();
                return;
        }
    }
}
