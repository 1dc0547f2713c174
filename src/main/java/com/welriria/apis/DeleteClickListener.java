/*
 * Dispatches a dialog button press to one of five actions chosen by mode, casting owner and target
 * to the types that mode expects. Modes 0 and 1 cancel a pending delete in a groups or
 * group-members controller. Mode 2 leaves the controller's group, and mode 3 starts an intent from
 * the main activity. Any other mode sends a location-sharing invitation through the Pushwoosh
 * createMessage API to a list of devices. A mode paired with the wrong owner or target type fails
 * with a ClassCastException when clicked.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.content.Intent;

import app.core2.LeaderManager;
import app.core2.MainApplication;
import app.core2.PushwooshManager;
import app.main.MainActivity;
import plist.BoolValue;
import plist.Dictionary;
import plist.DictionaryList;
import util.UrlBuilder;

public final class DeleteClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; every value other than 0 to 3, including negatives, reaches
     * the invitation branch.
     */
    public final int mode;
    public final Object owner;
    public final Object target;

    public DeleteClickListener(Object owner, Object target, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                GroupsViewController controller = (GroupsViewController) this.owner;
                controller.cancelDelete((IndexPath) this.target);
                break;
            case 1:
                GroupMembersController controller2 = (GroupMembersController) this.owner;
                controller2.cancelDelete((IndexPath) this.target);
                break;
            case 2:
                LeaderManager manager = LeaderManager.getInstance();
                GroupMembersController groupMembersController = (GroupMembersController) this.owner;
                // The target dictionary's "id" string is passed along with the controller's group.
                String id = ((Dictionary) this.target).getString("id");
                manager.leaveGroup(groupMembersController.group, id);
                break;
            case 3:
                MainActivity activity = (MainActivity) this.owner;
                Intent intent = (Intent) this.target;
                activity.startActivity(intent);
                break;
            default:
                LeaderManager manager2 = (LeaderManager) this.owner;

                // The invitation text is built from the display name N, resort R and group name G
                // as: N has invited you to share your location at R with group “G”. The group name
                // is wrapped in curly quotes.
                String userName = manager2.currentUserInfo.getString("display_name");
                String resort = MainApplication.storage.getResortName();
                String groupName = "\u201c" + manager2.selectedGroup.getString("group_name") + "\u201d";
                String message = userName + " has invited you to share your location at " + resort + " with group " + groupName;
                // The deep link joins the leaderboard intent string, the leaderboard path and the
                // selected group's group_id, which becomes the sharedGroup query value.
                String deepLink = UrlBuilder.build(MainApplication.appContext.getString(R.string.leaderboardIntent), "://leaderboard/?sharedGroup=", manager2.selectedGroup.getString("group_id"));
                PushwooshManager pushwoosh = PushwooshManager.getInstance();
                DictionaryList pushwooshList = (DictionaryList) this.target;
                // With an empty device list nothing is built or sent.
                if (pushwooshList.items.size() > 0) {
                    Dictionary languageDict = new Dictionary();
                    Dictionary sectionDict = new Dictionary();
                    DictionaryList platformsList = new DictionaryList(2);
                    languageDict.put(message, "en");
                    platformsList.add(new BoolValue(1));
                    platformsList.add(new BoolValue(3));
                    sectionDict.put("now", "send_date");
                    sectionDict.put("true", "ignore_user_timezone");
                    sectionDict.put("content", languageDict);
                    sectionDict.put("devices", pushwooshList);
                    sectionDict.put("android_priority", new BoolValue(0));
                    sectionDict.put("platforms", platformsList);
                    sectionDict.put("Share Your Location", "ios_title");
                    sectionDict.put("Share Your Location", "android_header");
                    sectionDict.put(deepLink, "link");
                    // The notifications entry is a list holding just this one message section.
                    DictionaryList sectionList = new DictionaryList(1);
                    sectionList.add(sectionDict);
                    Dictionary requestDict = new Dictionary();
                    requestDict.put(pushwoosh.apiToken, "auth");
                    requestDict.put(((Dictionary) MainApplication.storage.settings.get("pushCode")).getString("productionCode"), "application");
                    requestDict.put("notifications", sectionList);
                    Dictionary pushwooshDictionary = new Dictionary();
                    pushwooshDictionary.put("request", requestDict);
                    // The whole payload sits under a single "request" entry, which holds the API
                    // token, the stored production push code and the notifications list.
                    pushwoosh.sendRequest(pushwooshDictionary, "https://api.pushwoosh.com/json/1.3/createMessage");
                }
                break;
        }
    }
}
