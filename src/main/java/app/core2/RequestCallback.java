/*
 * One HttpCallback type that serves several managers, selected by kind. Kind 0 renews the app auth
 * token, 1 reports DwellManager results, 2 fetches the lift wait-time flag, 3 stores a popup
 * notice image, and any other kind refreshes Pushwoosh tags. target holds a different object for
 * each kind and is cast in each branch.
 */
package app.core2;

import android.graphics.Bitmap;
import android.util.Log;

import http.HttpCallback;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import callbacks.ResultCallback;
import plist.BinaryData;
import plist.Dictionary;
import plist.DictionaryList;

public final class RequestCallback extends HttpCallback {

    public final int kind;
    public final Object target;

    public RequestCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    private void discardError(Exception exception) {
        // no-op
    }

    @Override
    public final void onHttpError(int status) {
        switch (kind) {
            case 0:
                // Clears the pending-request marker on every outcome of kind 0, so a new token
                // request can start.
                MainApplication.pendingRequest = null;
                ResultCallback callback = (ResultCallback) target;
                if (callback != null) {
                    callback.onResult(null, AppUtils.buildError(
                            "Authentication error",
                            String.format("HTTP error: status %d", status)
                    ));
                }
                break;
            case 2:
                // Only 401 triggers a forced token refresh here; other statuses are ignored.
                if (status == 401) {
                    MainApplication.refreshAuthToken(true, null);
                }
                break;
            case 3:
                Log.e("NoticeManager", String.format("HTTP error: status %d", status));
                break;
            case 1:
                if (status == 401) {
                    // A ResultAdapter wraps this callback, so the token refresh reports back here.
                    MainApplication.refreshAuthToken(true,
                            new ResultAdapter(this, 12));
                } else {
                    Log.e("DwellManager",
                            AppUtils.buildError("", String.format("HTTP error: status %d", status))
                                    .getMessage());
                }
                break;
            default:
                Log.e("RTPushwooshManager", String.format("HTTP error: status %d", status));
                break;
        }
    }

    @Override
    public final void onFailure(Exception exception) {
        switch (this.kind) {
            case 0:
                // As in onHttpError, the marker is cleared before the caller hears of the failure.
                MainApplication.pendingRequest = null;
                ResultCallback callback = (ResultCallback) target;
                if (callback != null) {
                    callback.onResult(null, exception);
                }
                break;
            case 3:
                exception.printStackTrace();
                break;
            case 1:
                Log.e("DwellManager", exception.getMessage());
                break;
            case 2:
                break;
            default:
                Log.e("RTPushwooshManager", "error");
                break;
        }
    }

    @Override
    public final void onSuccess(Object response) {
        switch (kind) {
            case 0:
                MainApplication.pendingRequest = null;
                Dictionary dict = (Dictionary) AppUtils.parse((String) response);
                // The token and its expiration are stored as the strings from the response's token
                // and expiration fields, then .appTokenRenewed is broadcast.
                AppPrefs.putString("appAuthToken", dict.getString("token"));
                AppPrefs.putString("appAuthTokenDate", dict.getString("expiration"));
                MainApplication.sendEvent(".appTokenRenewed");
                ResultCallback callback = (ResultCallback) target;
                if (callback != null) {
                    callback.onResult(null, null);
                }
                break;
            case 1:
                ((ConditionsTextHolder) target).text = null;
                break;
            case 2:
                Dictionary dict1 = (Dictionary) AppUtils.parse((String) response);
                LiftsConfig lifts = (LiftsConfig) target;
                // Wait times are on unless the response sets disable_wait_times, and the check
                // time is stored to pace later checks.
                lifts.waitTimesEnabled = !dict1.getBoolean("disable_wait_times");
                lifts.waitTimesCheckDate = new Date();
                break;
            case 3:
                NoticeManager notices = (NoticeManager) target;
                if (response != null) {
                    // Scaled to density × 100 pixels, for example 200 at density 2.0; PNG is
                    // lossless, so the quality of 100 does not apply.
                    Bitmap image = AppUtils.scaleBitmap((Bitmap) response,
                            (int) (MainApplication.density * 100.0f));
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] data = stream.toByteArray();
                    BinaryData binaryData = new BinaryData(data);
                    // The image is saved only when a popup notice exists; otherwise the downloaded
                    // image is dropped.
                    if (notices.popupNotice != null) {
                        notices.popupNotice.put("imageData", binaryData);
                        AppPrefs.putXml("popupDictionary", notices.popupNotice);
                        MainApplication.sendEvent(".popupMessageUpdated");
                    }
                }
                break;
            default:
                Dictionary tag = new Dictionary();
                // The local proximity tag is added after the server topics, so the loop below
                // leaves its enabled state, read from localPushEnabled, as is.
                tag.put("basedistance", "pw_notification_tag_name");
                tag.put("All topics while I'm near " + MainApplication.storage.getResortName(),
                        "display_name");
                tag.put(AppPrefs.getBooleanPref("localPushEnabled"), "enabled");
                PushwooshManager manager = (PushwooshManager) target;
                Dictionary pwDict = (Dictionary) AppUtils.parse((String) response);
                manager.allowedTags = (DictionaryList) pwDict.get("notification_tags");
                // The new list keeps the topics that the tags last sent turned on.
                for (Dictionary topic : manager.allowedTags.items)
                    topic.put(manager.tags != null && manager.tags.getInt(topic.getString("pw_notification_tag_name"), 0) > 0, "enabled");
                manager.allowedTags.add(tag);
                AppPrefs.putXml("allowedTags", manager.allowedTags);
                AppPrefs.putDate("tagsCheckDate", new Date());
                // Clearing tagsSent before sendTags makes the new list count as unsent, so it is
                // sent.
                manager.tagsSent = false;
                manager.sendTags();
                break;
        }
    }
}
