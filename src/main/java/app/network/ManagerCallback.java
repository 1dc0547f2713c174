package app.network;

import java.io.IOException;
import java.util.Date;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import callbacks.ResultCallback;
import geo.GeoPoint;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;

/**
 * Reply of a leaderboard GET (LeaderManager.fetchResource). The body is read on the network thread
 * and handled on the main thread: errors go through LeaderManager.toLeaderError (a 401 queues the
 * request for a token renewal), replies update the manager by endPoint, then reach the callback.
 */
public final class ManagerCallback implements Callback {
    public LeaderManager manager;
    public String endPoint;
    public ResultCallback callback;
    public int mode; // 1 app token, 2 user token

    @Override
    public void onFailure(Call call, IOException e) {
        manager.mainHandler.post(() -> {
            if (callback != null) callback.onResult(null, e);
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        final int status = response.code();
        final String body = response.body() != null ? response.body().string() : null;
        response.close();
        manager.mainHandler.post(() -> {
            boolean replay = isReplay(manager, endPoint);
            handle(status, body);
            if (replay) endReplay(manager);
        });
    }

    /** Whether this reply answers the command replayed after a token renewal. */
    public static boolean isReplay(LeaderManager manager, String endPoint) {
        return manager.pendingCommand != null && endPoint.equals(manager.pendingCommand.getString("endPoint"));
    }

    /** The replayed command has its answer: a later 401 may queue a command again. */
    public static void endReplay(LeaderManager manager) {
        manager.pendingCommand = null;
        AppPrefs.remove("leadPendingCommand");
    }

    /** The parsed reply body, or null when it is empty or no JSON/plist. */
    public static ConfigValue parse(String body) {
        try {
            return body == null || body.trim().isEmpty() ? null : (ConfigValue) AppUtils.parse(body);
        } catch (Exception e) {
            return null;
        }
    }

    private void handle(int status, String body) {
        if (status < 200 || status > 299) {
            ConfigValue data = parse(body);
            Exception error = LeaderManager.toLeaderError(manager, data instanceof Dictionary ? (Dictionary) data : null,
                    status, endPoint, null, "GET", mode, false);
            // A null error means the request waits for a new token and is replayed.
            if (error != null) {
                if (callback != null) callback.onResult(null, error);
                MainApplication.broadcastEvent(LeaderManager.LEADER_ERROR, status, error);
            }
            return;
        }
        Object result;
        if (endPoint.startsWith("users/check_display_name")) {
            result = Boolean.valueOf(body != null && body.trim().equals("true"));
        } else {
            result = parse(body);
        }
        if (endPoint.startsWith("users/") && endPoint.endsWith("/user_group_memberships") && result instanceof DictionaryList) {
            manager.groupMemberships = (DictionaryList) result;
            manager.lastRequestDate = new Date();
            MainApplication.sendEvent(LeaderManager.LEADER_GROUPS_UPDATED);
            // Each group's members (its row's counts, its members page) come with the group's details.
            for (Dictionary membership : manager.groupMemberships.items) manager.fetchGroupDetails(membership, null);
        } else if (endPoint.endsWith("/locations") && result instanceof DictionaryList) {
            DictionaryList users = (DictionaryList) result;
            // Positions become points on the resort maps under "rect".
            for (Dictionary user : users.items) {
                if (user.get("latitude") != null && user.get("longitude") != null) {
                    GeoPoint point = new GeoPoint();
                    point.latitude = user.getDouble("latitude");
                    point.longitude = user.getDouble("longitude");
                    user.put(MainApplication.storage.findNearestGrid(point), "rect");
                }
                if (user.getString("name") == null) user.put(user.get("display_name"), "name");
            }
            manager.leaderboardProps = users;
            if (manager.mapController != null) manager.mapController.updateFollowedUsers(users);
            // While a map follows a shared group, its positions are fetched again a minute later.
            manager.mainHandler.removeCallbacks(manager.refreshTask);
            if (manager.mapController != null && manager.selectedGroup != null) manager.mainHandler.postDelayed(manager.refreshTask, 60000L);
        } else if (endPoint.startsWith("resorts/") && endPoint.matches("resorts/[^/]+/user_groups/[^/?]+") && result instanceof Dictionary) {
            Dictionary group = (Dictionary) result;
            Dictionary membership = manager.findMembershipByGroupId(group.getInt("id"));
            DictionaryList members = group.getList("user_group_memberships") != null ? group.getList("user_group_memberships") : group.getList("members");
            if (membership != null && members != null) membership.put(members, "leadGroupMembers");
            MainApplication.sendEvent(LeaderManager.LEADER_GROUP_MEMBERS_UPDATED);
        } else if (endPoint.startsWith("leaderboard") && result instanceof Dictionary) {
            manager.lastGroupState = (Dictionary) result;
            manager.lastSyncDate = new Date();
            MainApplication.sendEvent(LeaderManager.LEADER_SUMMARY);
        } else if (endPoint.contains("/leaderboard_milestones") && result instanceof DictionaryList) {
            manager.campaignCache = (DictionaryList) result;
            manager.lastCampaignFetch = new Date();
            manager.touchCampaignImages(manager.campaignCache);
            MainApplication.broadcastEvent(LeaderManager.LEADER_CAMPAIGNS_UPDATED, 3, null);
        } else if (endPoint.contains("/leaderboard_campaigns") && result instanceof DictionaryList) {
            manager.leaderCache = (DictionaryList) result;
            manager.lastCampaignFetch = new Date();
            manager.touchCampaignImages(manager.leaderCache);
            MainApplication.sendEvent(LeaderManager.LEADER_CAMPAIGNS_UPDATED);
        }
        if (callback != null) callback.onResult(result, null);
    }
}
