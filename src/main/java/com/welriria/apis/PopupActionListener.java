/*
 * Click handler whose kind decides what the owner and payload are. For kind 0, the owner is a
 * HomeViewController and the payload is the Dictionary of the item to open, with double taps
 * filtered out. For every other kind, the owner is a LinkPushPopup. A non-null payload opens the
 * push's "url" in a web view over the current screen, and the popup is dismissed either way.
 */
package com.welriria.apis;

import android.os.SystemClock;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentManager;

import com.welriria.app.LinkPushPopup;

import app.core2.MainApplication;

import plist.Dictionary;

public final class PopupActionListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public PopupActionListener(Object owner, Object payload, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch(this.kind) {
            case 0: {
                long now = SystemClock.elapsedRealtime();
                HomeViewController controller = (HomeViewController)this.owner;
                // Ignore taps within a second of the previous one
                if(now - HomeViewController.getLastClickTime(controller) > 1000L) {
                    // The time is read again rather than reusing now, so the stored value is taken
                    // just before the fragment opens.
                    HomeViewController.setLastClickTime(controller, SystemClock.elapsedRealtime());
                    HomeViewController.openFragment(controller, ((Dictionary)this.payload));
                }

                return;
            }
            default: {
                LinkPushPopup popupHolder = (LinkPushPopup)this.owner;
                // The payload only acts as a flag here; the URL is read from the popup holder's
                // push dictionary. The popup window is dismissed after this block whether or not a
                // page was opened.
                if(this.payload != null) {
                    WebViewController webController = WebViewController.newInstance(((Dictionary)popupHolder.push).getString("url"), MainApplication.appName);
                    FragmentManager fragmentManager = MainApplication.currentActivity.getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Fade animations are set for all four enter, exit, pop-enter and pop-exit
                    // transitions, so the web view fades both in and out.
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                            android.R.anim.fade_in, android.R.anim.fade_out);
                    // Adding to the back stack lets the back button remove the web view and return
                    // to the screen underneath.
                    transaction.addToBackStack(webController.getClass().getName());
                    transaction.add(R.id.view_controller_fragment, webController, null);
                    // This commit form does not throw if the activity has already saved its state,
                    // at the cost that the transaction may be lost on restore.
                    transaction.commitAllowingStateLoss();
                }

                ((PopupWindow)popupHolder.popup).dismiss();
                return;
            }
        }
    }
}
