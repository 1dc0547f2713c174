/*
 * Handles a tap on one of the contact filter buttons. It selects the tapped button, deselects the
 * rest, and saves the matching contact tag under "showContactsTag". The controller then rebuilds
 * its contact display and the map is redrawn.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import app.core2.AppPrefs;

public final class ContactButtonClickListener implements View.OnClickListener {
    public final VillageScrollViewController controller;
    public final View container;
    public final ArrayList contacts;

    public ContactButtonClickListener(VillageScrollViewController svc, View c, ArrayList b) {
        controller = svc;
        container = c;
        contacts = b;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        int[] buttonIds = VillageScrollViewController.getButtonIds();
        // n indexes contacts in step with buttonIds, so contacts must hold each button's tag at
        // that button's position in the id array.
        int n = 0;
        int length = buttonIds.length;
        for (int i = 0; i < length; i++) {
            int id = buttonIds[i];
            Button btnShow = container.findViewById(id);
            if (btnShow.getId() == v.getId()) {
                btnShow.setSelected(true);
                AppPrefs.putString("showContactsTag", (String) contacts.get(n));
            } else {
                btnShow.setSelected(false);
            }
            n++;
        }
        controller.configureContactDisplay();
        controller.mapView.invalidate();
    }
}
