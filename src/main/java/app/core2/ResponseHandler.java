/*
 * Routes the outcome of an HTTP call by kind. Each of the three callbacks switches on kind and
 * casts owner and payload to match. Kind 1 fills the cache entry, tells its delegates and then
 * completes the entry. Every other kind except 0 first clears LeaderManager.activeCall and then
 * reports to the optional ResultCallback.
 */
package app.core2;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import callbacks.LoadCallback;
import callbacks.ResultCallback;
import http.HttpCallback;
import plist.Dictionary;

/**
 * kind 0: a camera's setupURL reply (owner CamManager, payload the camera). kind 1: a NetworkCache
 * load (owner the cache, payload its entry). kind 2: the leaderboard user-token reply (owner
 * LeaderManager, payload the ResultCallback).
 */
public final class ResponseHandler extends HttpCallback {
    public final Object owner;
    public final Object payload;
    /**
     * Any value other than 0 or 1 takes the default branches, so the owner must then be a
     * LeaderManager.
     */
    public final int kind;

    public ResponseHandler(Object owner, Object payload, int kind) {
        this.owner = owner;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object response) {
        switch (kind) {
            case 0:
                // The reply text is the camera's resolved address: a stream for m3u8, else the image.
                CamManager manager = (CamManager) owner;
                Dictionary cam = (Dictionary) payload;
                // Trimming drops surrounding whitespace; "m3u8" anywhere in the address makes it a
                // video stream.
                String url = ((String) response).trim();
                cam.put(url, url.contains("m3u8") ? "videoURL" : "camURL");
                // The index is -1 if the camera is no longer in the list.
                MainApplication.broadcastEvent(CamManager.CAM_UPDATED_ACTION, manager.cams.items.indexOf(cam), null);
                break;
            case 1:
                HashMap<String, Object> entry = (HashMap<String, Object>) payload;
                // Data and timestamp are stored before the delegates run, so they see a current
                // entry.
                entry.put("data", response);
                entry.put("lastUpdate", new Date());
                for (LoadCallback delegate : (ArrayList<LoadCallback>) entry.get("delegates")) {
                    delegate.onLoaded((String) response, (String) entry.get("url"));
                }
                // The entry is completed only after every delegate has received the same text and
                // the entry's url; false marks success.
                NetworkCache.completeEntry((NetworkCache) owner, entry, false);
                break;
            default:
                ((LeaderManager) owner).activeCall = null;
                Dictionary dict = (Dictionary) AppUtils.parse((String) response);
                AppPrefs.putString("userToken", dict.getString("token"));
                AppPrefs.putString("userTokenDate", dict.getString("expiration"));
                // The reply carries the user's leaderboard record: signed in as that user.
                Dictionary record = dict.getDictionary("user");
                // Without a user record the stored user id is left as it was.
                if (record != null) {
                    ((LeaderManager) owner).currentUserId = record.getString("external_id");
                    AppPrefs.putString("currentUserID", record.getString("external_id"));
                    ((LeaderManager) owner).setCurrentUserInfo(record);
                }
                ResultCallback callback = (ResultCallback) payload;
                if (callback != null) {
                    // Success is reported with a null error.
                    callback.onResult(null, null);
                }
                break;
        }
    }

    @Override
    public void onFailure(Exception exception) {
        switch (kind) {
            case 0:
                // The camera keeps its earlier addresses.
                exception.printStackTrace();
                break;
            case 1:
                // Failures and HTTP errors complete the entry with true, without calling the
                // delegates.
                NetworkCache.completeEntry((NetworkCache) owner, (HashMap<String, Object>) payload, true);
                break;
            default:
                ((LeaderManager) owner).activeCall = null;
                ResultCallback callback = (ResultCallback) payload;
                if (callback != null) {
                    callback.onResult(null, exception);
                }
                break;
        }
    }

    @Override
    public void onHttpError(int status) {
        switch (kind) {
            case 0:
                Log.e("CamManager", String.format("HTTP error: status %d", status));
                break;
            case 1:
                NetworkCache.completeEntry((NetworkCache) owner, (HashMap<String, Object>) payload, true);
                break;
            default:
                ((LeaderManager) owner).activeCall = null;
                ResultCallback callback = (ResultCallback) payload;
                if (callback != null) {
                    // The HTTP status is wrapped in an error for the caller.
                    callback.onResult(null, AppUtils.buildError("Authentication error",
                            String.format("HTTP error: status %d", status)));
                }
                break;
        }
    }
}
