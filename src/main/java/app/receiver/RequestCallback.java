package app.receiver;

import java.io.IOException;

import app.core2.AppPrefs;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import app.network.ManagerCallback;
import callbacks.ResultCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import plist.ConfigValue;
import plist.Dictionary;

/**
 * Reply of a leaderboard POST, PATCH or DELETE (LeaderManager.sendRequest), handled on the main
 * thread like ManagerCallback: errors through LeaderManager.toLeaderError, replies by endPoint.
 */
public final class RequestCallback implements Callback {
    public final LeaderManager manager;
    public final String endPoint;
    public final String method;
    public final ResultCallback callback;
    public final String params;
    public final int mode;

    public RequestCallback(LeaderManager manager, String endPoint, String method, ResultCallback callback, String params, int mode) {
        this.manager = manager;
        this.endPoint = endPoint;
        this.method = method;
        this.callback = callback;
        this.params = params;
        this.mode = mode;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        manager.mainHandler.post(() -> {
            if (endPoint.endsWith("/resort_days")) manager.logSyncInProgress = false;
            if (callback != null) callback.onResult(null, e);
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        final int status = response.code();
        final String body = response.body() != null ? response.body().string() : null;
        response.close();
        manager.mainHandler.post(() -> {
            boolean replay = ManagerCallback.isReplay(manager, endPoint);
            handle(status, body);
            if (replay) ManagerCallback.endReplay(manager);
        });
    }

    private void handle(int status, String body) {
        ConfigValue result = ManagerCallback.parse(body);
        if (endPoint.endsWith("/resort_days")) manager.logSyncInProgress = false;
        if (status < 200 || status > 299) {
            Exception error = LeaderManager.toLeaderError(manager, result instanceof Dictionary ? (Dictionary) result : null,
                    status, endPoint, params, method, mode, true);
            // A null error means the request waits for a new token and is replayed.
            if (error != null && callback != null) callback.onResult(null, error);
            // With no callback the error goes to the page shown, as a GET's error does.
            else if (error != null) MainApplication.broadcastEvent(LeaderManager.LEADER_ERROR, status, error);
            return;
        }
        if (endPoint.equals("users") && result instanceof Dictionary) {
            // The created user record.
            Dictionary user = (Dictionary) result;
            manager.setCurrentUserInfo(user);
            if (user.getString("external_id") != null) {
                manager.currentUserId = user.getString("external_id");
                AppPrefs.putString("currentUserID", manager.currentUserId);
            }
            MainApplication.sendEvent(LeaderManager.LEAD_USER_UPDATED);
            // Signed in to the leaderboard once the user token for the new record is had.
            manager.loadUserProfile(manager.currentUserId, callback);
            return;
        } else if (endPoint.matches("users/[^/]+") && method.equals("PATCH") && result instanceof Dictionary) {
            manager.setCurrentUserInfo((Dictionary) result);
            MainApplication.sendEvent(LeaderManager.LEADER_USER_INFO_UPDATED);
        } else if (endPoint.endsWith("/resort_days")) {
            AppPrefs.remove("leadPendingLog");
            MainApplication.sendEvent(LeaderManager.LEAD_LOG_POSTED);
        } else if (endPoint.contains("/user_group_memberships/") && method.equals("PATCH")) {
            // The membership reply replaces the stored one.
            if (result instanceof Dictionary) {
                Dictionary membership = manager.findMembershipByGroupId(((Dictionary) result).getInt("group_id"));
                if (membership != null) {
                    for (String key : ((Dictionary) result).keys()) membership.put(((Dictionary) result).get(key), key);
                }
            }
            MainApplication.sendEvent(LeaderManager.GROUP_MEMBER_STATUS_CHANGED);
        } else if (endPoint.endsWith("bulk_add")) {
            // The group's members now include the invited ones.
            manager.fetchGroupDetails(manager.findMembershipByGroupId(Integer.parseInt(endPoint.split("/")[3])), null);
        } else if (endPoint.contains("/user_groups")) {
            // A group created, deleted or left changes the memberships.
            manager.fetchMemberships(null);
        }
        if (callback != null) callback.onResult(result, null);
    }
}
