/*
 * Routes incoming Pushwoosh messages. Silent pushes carry custom data whose dataType selects
 * either a configuration reload or a stored link handed to a popup. Visible pushes go to
 * PushwooshManager for display. The receive callback and the tap callback both end in managePush.
 */
package com.welriria.app;

import android.os.Handler;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import org.json.JSONObject;

import plist.Dictionary;

import app.core2.AppUtils;
import app.core2.MainApplication;
import app.core2.PushwooshManager;

public class PushWooshManager$RTNotificationServiceExtension extends NotificationServiceExtension {

    /**
     * Any failure while parsing or handling, including custom data that is not a Dictionary, is
     * printed and the message is dropped; dataType values other than -1 and -2 are ignored.
     */
    private void managePush(PushMessage pushMessage) {
        try {
            JSONObject pwJson = pushMessage.toJson();
            if (pushMessage.isSilent()) {

                Dictionary dict = (Dictionary) AppUtils.parse(pushMessage.getCustomData());
                int dataType = dict.getInt("dataType");
                if( dataType == -1) {      // silent configuration push
                    MainApplication.loadConfiguration( AppUtils.parseConfiguration(dict.get("configuration")));
                }
                else if( dataType == -2) {   // silent link push
                    PushwooshManager.lastLink = pwJson.optString("l");
                    // A non-empty link is copied into the custom data under the "url" key before
                    // the popup keeps the dictionary.
                    if( !PushwooshManager.lastLink.isEmpty()) dict.put(PushwooshManager.lastLink, "url");
                    if( LinkPushPopup.instance == null) LinkPushPopup.instance = new LinkPushPopup(9);
                    LinkPushPopup.instance.keep(dict);
                }
            } else {
                PushwooshManager.showNotification(pwJson);  // show if not a silent push
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onMessageReceived(final PushMessage message) {
        // Returning false hands the message back to the base extension without running managePush;
        // accepted messages are posted to the main looper, so managePush runs on the main thread.
        if( !isAppOnForeground() && !message.isSilent()) return false;  // Do nothing if App not running and message not silent
        // handle the message on the main thread
        new Handler(getApplicationContext().getMainLooper()).post(() -> managePush(message));
        return true;
    }

    @Override
    public boolean preHandleNotificationsWithUrl() {
        return false;
    }

    @Override
    public void startActivityForPushMessage(PushMessage pushMessage) {
        // Taps go through managePush rather than the base method, so they get the same
        // silent/visible branching as received messages.
        managePush(pushMessage);
    }

}
