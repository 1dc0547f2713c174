/*
 * Handles dialog button clicks, with the mode choosing which of several unrelated actions runs and
 * how the target object is cast. The actions cover opening the current location in a map search,
 * opening notification settings or asking for notification permission, deleting or leaving a user
 * group, picking or clearing an avatar image, and switching a toggle back on. Each mode expects a
 * target of one particular type, so a listener built with the wrong type fails when it casts.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;

import androidx.appcompat.widget.SwitchCompat;

import app.core2.AppContext;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import plist.Dictionary;
import java.util.Locale;

public final class MultiActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public MultiActionClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                MapScrollViewController controller = (MapScrollViewController) this.target;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Location loc = controller.currentLocation;
                    // Locale.US keeps a dot as the decimal separator in the coordinates whatever
                    // the device language is.
                    String url = String.format(Locale.US, "https://www.google.com/maps/search/?api=1&query=%6f,%6f", loc.getLatitude(), loc.getLongitude());
                    intent.setData(Uri.parse(url));
                    controller.pa.startActivity(intent);
                    return;
                } catch (Exception e) {
                    MainApplication.showToast(Gravity.NO_GRAVITY, "Unable to Open URL");
                    return;
                }
            }
            case 1: {
                PushSwitchHandler handler = (PushSwitchHandler) this.target;
                // Below API 33 the user is sent to the app's notification settings. From API 33
                // on, the POST_NOTIFICATIONS runtime permission is requested.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", handler.controller.pa.getPackageName());
                    handler.controller.startActivity(intent);
                    return;
                } else {
                    handler.controller.pa.requestPermission("android.permission.POST_NOTIFICATIONS");
                    return;
                }
            }
            case 2: {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // Opens the system notification settings for this app's package, started from the
                // track view fragment.
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, ((TrackViewController) target).pa.getPackageName());
                ((TrackViewController) target).startActivity(intent);
                return;
            }
            case 3: {
                Dictionary group = (Dictionary) target;

                // Owners delete the whole group, while other members only leave it.
                if (group.getBoolean("is_owner")) {
                    // remove the group
                    LeaderManager manager = LeaderManager.getInstance();
                    int groupId = group.getInt("group_id");
                    // Before deleting, any selection that points at this group is reset to 0, and
                    // the leaderboard is refreshed if it was showing the group.
                    if (groupId == AppContext.getInstance().selectedGroup) AppContext.getInstance().setSelectedGroup(0);
                    if (groupId == manager.selectedGroupId) {
                        manager.selectedGroupId = 0;
                        manager.refreshLeaderboard();
                    }

                    // The DELETE path is built from the contacts id and the group's id.
                    String path = "resorts/" + MainApplication.storage.getContactsId() + "/user_groups/" + group.getString("group_id");
                    manager.sendRequest(null, path, "DELETE");
                } else {
                    LeaderManager.getInstance().leaveGroup(group, group.getString("id"));
                }
                return;
            }
            case 4: {
                SettingsClickListener listener = (SettingsClickListener) this.target;
                // Button 0 opens an image picker with request code 1, button 1 clears the avatar
                // and marks it as changed, and any other button does nothing.
                if (which == 0) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction("android.intent.action.PICK");
                    listener.owner.startActivityForResult(intent, 1);
                    return;
                } else if (which == 1) {
                    listener.owner.avatarView.setImageBitmap(null);
                    listener.owner.avatarBitmap = null;
                    listener.owner.imageChanged = true;
                    return;
                } else {
                    return;
                }
            }
            default: {
                ((SwitchCompat) this.target).setChecked(true);
                return;
            }
        }
    }
}
