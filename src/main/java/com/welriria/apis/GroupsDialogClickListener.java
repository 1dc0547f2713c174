/*
 * Handles the two dialog buttons of the groups screen. Mode 0 opens the system notification
 * settings for this app. Any other mode posts a new user group, named from the controller's name
 * field, to the resort's user_groups path with a POST.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.content.Intent;

import app.core2.LeaderManager;
import app.core2.MainApplication;
import plist.Dictionary;
import util.UrlBuilder;

public final class GroupsDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final GroupsViewController owner;

    public GroupsDialogClickListener(GroupsViewController controller, int mode) {
        this.mode = mode;
        this.owner = controller;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                // The app's package name is passed as the extra that tells the settings screen
                // which app to show.
                intent.putExtra("android.provider.extra.APP_PACKAGE", this.owner.pa.getPackageName());
                this.owner.pa.startActivity(intent);
                break;
            default:
                LeaderManager leaderManager = LeaderManager.getInstance();
                String text = this.owner.nameInput.getText().toString();
                Dictionary groupDict = new Dictionary();
                groupDict.put(text, "name");
                Dictionary mediumDict = new Dictionary();
                mediumDict.put("user_group", groupDict);
                // The body nests the typed name under "user_group", and the path is built around
                // the stored contacts id.
                leaderManager.sendRequest(mediumDict, UrlBuilder.build("resorts/", MainApplication.storage.getContactsId(), "/user_groups"), "POST");
                break;
        }
    }
}
