/*
 * Holds push state for the app: the SDK handle, the saved allowed tags, the API token from the
 * resort settings, and the Notifications message history. The SDK handle is taken only outside
 * cloud mode, so SDK calls check it for null. History requests are POSTed through sendRequest, and
 * this object receives the okhttp reply on a network thread. onResponse groups the rows into
 * per-day lists, then swaps them in on the main handler and broadcasts HISTORY_RECEIVED_ACTION.
 * Failed history requests post BackgroundTask kind 10 instead.
 */
package app.core2;

import android.content.IntentFilter;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;
import com.welriria.apis.AlertClickListener;
import com.welriria.apis.BackgroundTask;

import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.main.MainActivity;
import app.receiver.AppBroadcastReceiver;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;

/**
 * "RTPushwooshManager": push registration, topic tags and the message history of the
 * Notifications screen. Pushwoosh JSON API calls (history, invites) go through sendRequest and come
 * back to this object as the okhttp callback.
 */
public final class PushwooshManager implements Callback {
    public static PushwooshManager instance = null;

    public static final String HISTORY_RECEIVED_ACTION = MainApplication.resourcePackage + ".pushHistoryReceived";
    // link of the last link push
    public static String lastLink;

    public Pushwoosh pushwoosh;
    // {pw_notification_tag_name, display_name, enabled}
    public DictionaryList allowedTags;
    public TagsBundle tags;
    // message history, one list per day
    public DictionaryList messageHistory = new DictionaryList(0);
    /**
     * The epoch value means the history has not been received yet.
     */
    public Date lastHistoryDate = new Date(0);
    // Pushwoosh API access token
    public String apiToken;
    public boolean tagsSent;
    // app-server list of the resort's topics
    public String tagsUrl;

    public PushwooshManager() {
        // In cloud mode pushwoosh stays null, so updateBaseDistanceTag does nothing.
        if (!MainApplication.isCloudMode) pushwoosh = Pushwoosh.getInstance();
        Dictionary pushCode = (Dictionary) MainApplication.storage.settings.get("pushCode");
        if (pushCode != null) apiToken = pushCode.getString("apiToken");
        tagsUrl = "https://functions.skiapp.example/getNotificationTags?resortId=" + MainApplication.storage.getContactsId();
        allowedTags = (DictionaryList) AppPrefs.getXmlDocument("allowedTags");
        // Starts empty when no tags were saved in prefs.
        if (allowedTags == null) allowedTags = new DictionaryList(1);

        AppBroadcastReceiver appReceiver = new AppBroadcastReceiver(this, 17);
        IntentFilter intentFilter = new IntentFilter(".appToForeground");
        intentFilter.addAction(".networkOn");
        intentFilter.addAction(".appTokenRenewed");
        MainApplication.localBroadcaster.registerReceiver(appReceiver, intentFilter);
    }

    public static PushwooshManager getInstance() {
        if (instance == null)
            instance = new PushwooshManager();
        return instance;
    }

    // Sends every allowed tag (BackgroundTask kind 1 builds the bundle).
    public void sendTags() {
        new BackgroundTask(1).run();
    }

    public void updateBaseDistanceTag() {
        if (pushwoosh != null) {
            // The result goes to PushCallback kind 0, which sets tagsSent.
            TagsBundle bundle = new TagsBundle.Builder().putInt("basedistance", getBaseDistance()).build();
            pushwoosh.setTags(bundle, new PushCallback(this, 0));
        }
    }

    // 1 while local pushes are on and the device is inside the resort region, else 0.
    public static int getBaseDistance() {
        return AppPrefs.getBooleanPref("localPushEnabled") && LocationGeofenceManager.regionState == 1 ? 1 : 0;
    }

    public static boolean hasPushNotificationsEnabled() {
        return NotificationManagerCompat.from(MainApplication.appContext).areNotificationsEnabled();
    }

    // POSTs a Pushwoosh JSON API request; the reply arrives in onResponse.
    public void sendRequest(Dictionary body, String url) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // The body is serialized to JSON, and the reply comes back to this object's onFailure or
        // onResponse.
        builder.post(RequestBody.create(body.toJson(), MediaType.get("application/json; charset=utf-8")));
        NetworkCache.enqueue(builder.build(), this);
    }

    // A foreground push is shown as an alert; a link opens from its button.
    public static void showNotification(JSONObject pw) {
        MainActivity activity = MainApplication.currentActivity;
        if (activity == null) return;
        // optString yields an empty string when there is no "l" key, so lastLink is never null
        // here; an empty link means a plain OK alert.
        lastLink = pw.optString("l");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppAlertDialog);
        builder.setTitle(pw.optString("header", MainApplication.storage.getResortName()));
        builder.setMessage(pw.optString("title"));
        if (!lastLink.isEmpty()) {
            // A link containing "sharedGroup" gets a Share button with listener 28; any other link
            // gets Open with 29.
            builder.setPositiveButton(lastLink.contains("sharedGroup") ? "Share" : "Open",
                    new AlertClickListener(lastLink.contains("sharedGroup") ? 28 : 29));
            builder.setNegativeButton("Close", new AlertClickListener(23));
        } else {
            builder.setPositiveButton("OK", new AlertClickListener(23));
        }
        activity.showAlert(builder.create(), "PushAlert", false, true);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("RTPushwooshManager", String.valueOf(e.getMessage()));
        // Only history requests are reported through BackgroundTask 10; other failures are just
        // logged.
        if (call.request().url().toString().contains("getPushHistory")) {
            MainApplication.mainHandler.post(new BackgroundTask(10));
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read before closing, and the status is still available afterwards for the
        // isSuccessful check.
        String text = response.body().string();
        response.close();
        // Replies to other requests, such as invites, are read and then dropped.
        if (!call.request().url().toString().contains("getPushHistory")) return;
        Dictionary reply = response.isSuccessful() ? (Dictionary) AppUtils.parse(text) : null;
        // Both an HTTP error and a status_code other than 200 count as a failed history load.
        if (reply == null || reply.getInt("status_code") != 200) {
            MainApplication.mainHandler.post(new BackgroundTask(10));
            return;
        }
        // Rows come newest first; each calendar day starts a new section.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // sendDate is read as UTC; a date that cannot be parsed becomes the current time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        DictionaryList days = new DictionaryList(1);
        DictionaryList day = null;
        Dictionary result = reply.getDictionary("response");
        DictionaryList rows = result != null ? result.getList("rows") : null;
        if (rows != null) {
            for (Dictionary row : rows.items) {
                Dictionary message = new Dictionary();
                Date date;
                try {
                    date = format.parse(row.getString("sendDate"));
                } catch (Exception e) {
                    date = new Date();
                }
                ConfigValue content = row.get("content");
                message.put(row.getString("android_header"), "title");
                // Localized content is a dictionary, from which the English text is taken;
                // otherwise the plain string is used.
                message.put(content instanceof Dictionary ? ((Dictionary) content).getString("en") : row.getString("content"), "body");
                message.put(row.getString("link"), "url");
                message.put(date, "date");
                // Each message is compared with the first message of the current day. For example,
                // rows sent on two different days produce two day lists.
                if (day == null || !AppUtils.isSameDay(day.getDictionary(0).getDate("date"), date)) {
                    day = new DictionaryList(1);
                    days.add(day);
                }
                day.add(message);
            }
        }
        // An empty history still yields one empty day, so the screen has a section to show.
        if (days.items.isEmpty()) days.add(new DictionaryList(0));
        // The list is fully built first and only swapped in on the main thread, so main-thread
        // readers never see it half-filled.
        MainApplication.mainHandler.post(() -> {
            messageHistory = days;
            lastHistoryDate = new Date();
            MainApplication.broadcastEvent(HISTORY_RECEIVED_ACTION, -1, null);
        });
    }
}
