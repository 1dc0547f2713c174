/*
 * Keeps the signed-in user's leaderboard state and drives every request to the leaderboard server
 * through one shared instance. GET reads go through fetchResource and writes through sendRequest,
 * each signed with either the app token or the user token depending on the endpoint. Each hands a
 * one-shot callback field to its completion handler. A 401 caused by a bad token is turned by
 * toLeaderError into a stored pending command, which retryPendingCommand replays once a new token
 * exists. The constructor restores the saved user, preloads memberships, resends any unsent track
 * log and prunes the two on-disk image caches.
 */
package app.core2;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.welriria.apis.MapScrollViewController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Call;

import app.analytics.SwitchTask;
import handlers.FormHolder;
import tracking.MapEventListener;
import callbacks.ResultCallback;
import app.core.CamImageHolder;
import geo.GeoPoint;
import app.network.ManagerCallback;
import app.receiver.AppBroadcastReceiver;
import app.receiver.RequestCallback;
import auth.AuthManager;
import auth.AuthTask;
import util.UrlBuilder;
import plist.BinaryData;
import plist.BoolValue;
import plist.ConfigDate;
import plist.Dictionary;
import plist.DictionaryList;

/**
 * Singleton coordinator obtained through getInstance; its public fields are shared mutable state
 * read and written by the network handlers it creates.
 */
public final class LeaderManager {

    // event names
    public static final String LEAD_LOG_POSTED = MainApplication.resourcePackage + ".leadLogPosted";
    public static final String LEAD_USER_UPDATED = MainApplication.resourcePackage + ".leadUserUpdated";
    public static final String LEADER_SUMMARY = MainApplication.resourcePackage + ".leaderSummary";
    public static final String LEADER_IMAGE_LOADED = MainApplication.resourcePackage + ".leaderImageLoaded";
    public static final String LEADER_ERROR = MainApplication.resourcePackage + ".leaderError";
    public static final String LEADER_GROUPS_UPDATED = MainApplication.resourcePackage + ".leaderGroupsUpdated";
    public static final String LEADER_GROUP_MEMBERS_UPDATED = MainApplication.resourcePackage + ".leaderGroupMembersUpdated";
    public static final String LEADER_USER_INFO_UPDATED = MainApplication.resourcePackage + ".leaderUserInfoUpdated";
    public static final String GROUP_MEMBER_STATUS_CHANGED = MainApplication.resourcePackage + ".groupMemberStatusChanged";
    public static final String LEADER_CAMPAIGNS_UPDATED = MainApplication.resourcePackage + ".leaderCampaignsUpdated";
    public static final String LEADER_CAMPAIGN_UPDATED = MainApplication.resourcePackage + ".leaderCampaignUpdated";
    public static final String LEADER_CAMPAIGN_IMAGE_LOADED = MainApplication.resourcePackage + ".leaderCampaignImageLoaded";

    public static LeaderManager instance = null;
    /**
     * Day and short month pattern, so a date in March formats like "5 Mar".
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM");

    /**
     * Keys become query parameters in refreshLeaderboard; the constructor always puts
     * resort_identifier here, so the built query starts with "?".
     */
    public final Dictionary leaderboardParams = new Dictionary(); // leaderboard query parameters
    public String currentUserId; // user external id
    public Dictionary currentUserInfo; // Current user info
    public Dictionary selectedGroup; // currently selected group (if any)
    public Date lastSyncDate;
    public Date lastRequestDate;

    public DictionaryList groupMemberships = new DictionaryList(5); // associated group memberships for this user
    public DictionaryList leaderCache = new DictionaryList(5);
    public DictionaryList leaderboardProps;
    public DictionaryList additionalProperties; // properties to include in leaderboard response
    public DictionaryList campaignCache = new DictionaryList(5);
    public Dictionary lastSharedGroup; // group location sharing was last enabled for
    public Dictionary lastGroupState;
    public Date lastCampaignFetch; // date of last campaign list refresh
    /**
     * Non-null while a request rejected for its token waits to be replayed; toLeaderError also
     * mirrors it to preferences under leadPendingCommand.
     */
    public Dictionary pendingCommand; // send command to retry once a new token has been acquired
    public MapEventListener mapController; // currently active map controller, if any
    /**
     * Separate from AppContext's selectedGroup; zero means no group filter, and a non-zero value
     * adds user_group_id to the leaderboard query.
     */
    public int selectedGroupId; // the current active group filter in the leaderboard
    public boolean logSyncInProgress;
    /**
     * Each is read and cleared by the next sendRequest (responseCallback) or fetchResource
     * (requestCallback), so a caller must set it immediately before triggering that request.
     */
    public ResultCallback responseCallback, requestCallback; // single-use callback

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SwitchTask refreshTask = new SwitchTask(this, 8);
    public final File leaderImagesDir, campaignImagesDir;
    public final GeoPoint pendingUpdates = new GeoPoint();

    /**
     * While this is non-null, authenticateUser ignores new calls.
     */
    public Call activeCall;
    /**
     * Set from the application settings every time an instance is built; every request URL is this
     * value followed by a relative endpoint.
     */
    public static String baseUrl;

    // known server errors mapped to friendly messages

    public static final ArrayList<KnownError> KNOWN_ERRORS = new ArrayList<>(12);

    static {
        // Entries are checked in insertion order with a case-sensitive substring test, and the
        // first hit wins. For example, "Display name has already been taken" does not contain
        // "Name has already been taken" (capital N), so it falls through to the display-name
        // entry.
        KNOWN_ERRORS.add(new KnownError("Name has already been taken", "Cannot Create Group", "A group with that name is already in use."));
        KNOWN_ERRORS.add(new KnownError("trying to mutate a resource", "Cannot Join Group", "The invitation was intended for another user."));
        KNOWN_ERRORS.add(new KnownError("Could not find UserGroup with id", "Cannot Show Group", "The group does not exist."));
        KNOWN_ERRORS.add(new KnownError("No user group found with that id", "Cannot Show Group", "You are not a member."));
        KNOWN_ERRORS.add(new KnownError("Could not find user group membership", "Missing Group Member", "You are not associated with the group."));
        KNOWN_ERRORS.add(new KnownError("Name can't be blank", "Cannot Create Group", "The name is invalid."));
        KNOWN_ERRORS.add(new KnownError("Email address has already been taken", "Cannot Change Email", "The address is in use by another account."));
        KNOWN_ERRORS.add(new KnownError("Invalid external id", "Cannot Access Account", "Account credentials are invalid."));
        KNOWN_ERRORS.add(new KnownError("Display name has already been taken", "Invalid Display Name", "Please go to your account settings and change your display name."));
        KNOWN_ERRORS.add(new KnownError("No UserResortRegistration found with that external_id", "Unknown User", "No account exists for the specified user."));

    }

    public static final String[] PROFANITY_WORDS = "shit|piss|fuck|cunt|cocksucker|tits|asshole|nigga|nigger|whore|bitch|jesus christ|anonymous".split("\\|");

    public LeaderManager() {

        // Reset here so static helpers and requests built after construction use the configured
        // leaderboard host.
        baseUrl = MainApplication.leaderboardUrl;

        // observe certain notifications

        final IntentFilter filter = new IntentFilter(".appToForeground");
        // Location updates are observed only when analytics is disabled; the receiver is
        // registered further down, after both cache folders exist.
        filter.addAction(".networkOn");

        if (!MainApplication.storage.analyticsEnabled) {

            filter.addAction(AppContext.locationUpdateAction);

        }

        final AppBroadcastReceiver receiver = new AppBroadcastReceiver(this, 13);

        // Argument order is value first, key second, as in the other put calls that take a string
        // key last.
        leaderboardParams.put(MainApplication.storage.getContactsId(), "resort_identifier");

        currentUserId = AppPrefs.getString("currentUserID");
        currentUserInfo = (Dictionary) AppPrefs.getXmlDocument("currentUserInfo");
        // Seeds the display-name setting with state 0 (show name) on first run, so later reads in
        // setCurrentUserInfo and uploadProfile always find a dictionary.
        if (AppPrefs.getXmlDocument("leaderboardHideName") == null) AppPrefs.putString("leaderboardHideName", "{\"name\":\"Leaderboard Display\",\"defaultKey\":\"leaderboardHideName\",\"state\":0,\"values\":{\"0\":\"Show My Name\",\"1\":\"Hide My Name\"}}");

        // With a stored user and token, startup goes straight to memberships and the pending log;
        // without a token it first acquires one through loadUserProfile.
        if (currentUserId != null) {

            // need user token to continue, either using the existing token, or after getting a new one

            if (AppPrefs.getString("userToken") != null) {

                // preload associated groups (if any)

                fetchMemberships(null);

                // launch any pending log from previous session

                flushPendingLog();

            } else {

                loadUserProfile(currentUserId, null);

            }
        }

        leaderImagesDir = new File(MainApplication.storageDir.getPath(), "leaderImages");

        if (!leaderImagesDir.exists()) {

            leaderImagesDir.mkdir();

        }

        // sort cached images by date, delete the oldest

        final File[] files = leaderImagesDir.listFiles();
        // Each file is wrapped as a path/date dictionary so the list can be sorted by modification
        // time.
        final DictionaryList mixed = new DictionaryList(files.length);

        for (final File file: files) {

            final Dictionary item = new Dictionary();

            item.put(file.getPath(), "path");
            item.put(new Date(file.lastModified()), "date");
            mixed.add(item);

        }

        mixed.sort(false, "date");

        // Files at sorted positions above 150 are deleted, keeping at most 151. For example, 160
        // files delete indices 159 down to 151, leaving 151.
        int index = mixed.items.size();
        while (--index > 150) new File(((Dictionary) mixed.get(index)).getString("path")).delete();

        campaignImagesDir = new File(MainApplication.storageDir.getPath(), "campaignImages");

        if (!campaignImagesDir.exists()) {

            campaignImagesDir.mkdir();

        }

        MainApplication.localBroadcaster.registerReceiver(receiver, filter);

        // delete any cached badges older than 2 days

        for (File image: campaignImagesDir.listFiles()) {

            // 172800000 ms is 48 hours. touchCampaignImages refreshes the timestamps of badges
            // still in use so they survive this pass.
            if (System.currentTimeMillis() > image.lastModified()+172800000l) image.delete();

        }
    }


    /**
     * Derive a key from the characters at positions 4 and 7 and swap them.
     */

    public static String transposeKey(String key) {

        // Requires a key of at least eight characters. The product of the two character codes
        // seeds AppUtils.buildToken, and the two characters are then written back swapped at
        // positions 4 and 7 of the generated text.
        final char char2 = key.charAt(4);
        final char char1 = key.charAt(7);
        final StringBuilder builder = AppUtils.buildToken(char2 * char1, false);

        builder.setCharAt(4, char1);
        builder.setCharAt(7, char2);

        return builder.toString();

    }


    /**
     * Shared instance.
     */

    public static LeaderManager getInstance() {

        // Lazily created on first use with no locking, so the first call should come from a single
        // thread.
        if (instance == null) instance = new LeaderManager();
        return instance;

    }

    /**
     * Convert request errors into friendly messages.
     * @param tokenType 1 for the app token, 2 for the user token
     */

    public static Exception toLeaderError(LeaderManager manager, Dictionary data, int statusCode, String endPoint, String params, String method, int tokenType, boolean sendMode) {

        // A null body gives null, like a body without an "error" entry. The "Unknown Error" text at the end is used
        // only when the body has no "error" entry. For example, a 404 without one becomes "Unknown
        // Error [404]".
        final String info = data != null ? data.getString("error") : null;

        // A 401 first checks whether a replay is already pending. If so, it reports an invalid
        // token instead of queuing a second retry, which keeps repeated 401s from looping.
        if (statusCode == 401) {

            if (manager.pendingCommand != null) {

                return AppUtils.buildError("Invalid Token", tokenType == 2 ? "The User Token is invalid" : "The App Token is invalid");

            } else if (info != null && (info.contains("INVALID_TOKEN") || info.contains("EXPIRED_TOKEN") || info.contains("MISSING_TOKEN"))) {

                // Captures enough to rebuild the request later: the endpoint, the raw JSON body,
                // the HTTP method and whether it went through sendRequest (true) or fetchResource
                // (false).
                final Dictionary pending = new Dictionary();

                pending.put(endPoint, "endPoint");
                pending.put(params, "body");
                pending.put(method, "method");
                pending.put(sendMode, "sendMode");

                manager.pendingCommand = pending;

                AppPrefs.putString("leadPendingCommand", pending.toJson());

                if (tokenType == 2) {

                    // tokenType 2 renews the user token with force set; any other value renews the
                    // app token.
                    manager.ensureUserToken(manager.currentUserId, true, new CamImageHolder(22));

                } else {

                    MainApplication.refreshAuthToken(true, new ResultAdapter(manager, 13));

                }

                // A null result tells the caller that no error should be shown, because the
                // request will be replayed after the token refresh.
                return null; // token will be acquired for automatic retry attempt

            }

        }

        for (final KnownError option: KNOWN_ERRORS) {

            if (info != null && info.contains(option.pattern)) return AppUtils.buildError(option.title, option.message);

        }

        // Without a known pattern the server text is used as the title and the endpoint as the
        // message. With no text at all, a 500 becomes "Unknown Error [500]".
        return AppUtils.buildError(info != null ? info : String.format("Unknown Error [%d]", statusCode), endPoint);

    }

    /**
     * Mark the cached badge images of the given campaigns as recently used.
     */

    public final void touchCampaignImages(DictionaryList campaigns) {

        for (final Object item: campaigns.items) {

            final String badge = ((Dictionary) item).getString("badge_image");

            if (badge != null) {

                final String name = new File(badge).getName();
                // Only the file name of the badge URL is used, matching how images sit flat in
                // campaignImagesDir.
                new File(campaignImagesDir + "/" + name).setLastModified(System.currentTimeMillis());

            }
        }
    }

    /**
     * Join the group named by an invitation link.
     */

    public final void joinGroupFromUri(Uri uri, ResultCallback callback) {

        final String groupId = uri.getQueryParameter("user_group_id");
        final String membershipId = uri.getQueryParameter("user_group_membership_id");

        if (currentUserId != null) {

            // Both query parameters must be present; otherwise the result reuses the "Cannot Join
            // Group" entry at index 1 of KNOWN_ERRORS.
            if (groupId != null && membershipId != null) {

                activateMembership(groupId, membershipId, callback);
                return;

            }

            callback.onResult(null, AppUtils.buildError(KNOWN_ERRORS.get(1).title, KNOWN_ERRORS.get(1).message));
            return;

        }

        // A non-null first argument ("") accompanies the not-signed-in error, unlike the null used
        // for a malformed link.
        callback.onResult("", AppUtils.buildError("Cannot Join Group", "You must be signed in before you can join a group."));

    }

    /**
     * Acquire a UserToken. Only refresh if TTL is expired or force is requested.
     */

    public final void ensureUserToken(String identifier, boolean force, ResultCallback callback) {

        if (!force) {

            final String userToken = AppPrefs.getString("userToken");
            final String userTokenDate = AppPrefs.getString("userTokenDate");

            if (userToken != null && userTokenDate != null) {

                final Date tokenDate = DateParser.parse(userTokenDate);

                // A non-forced call reuses a token stored less than 24 hours ago (86400000 ms). A
                // token dated 23 hours back reports success with no request; one dated 25 hours
                // back, or an unparsable date, falls through to a refresh.
                if (tokenDate != null && tokenDate.after(new Date(System.currentTimeMillis() - 86400000L))) {

                    callback.onResult(null, null);
                    return; // token is still valid

                }
            }
        }

        final AuthManager authManager = MainApplication.authManager;

        // The user-token step runs only after the shared auth token task finishes, on the auth
        // manager's executor; the listener receives the identifier and the original callback.
        authManager.tokenTask.continueWithTask(authManager.executor, new AuthTask(authManager, 0)).addOnCompleteListener(new FormHolder(this, identifier, callback, 12));

    }

    /**
     * After the auth token has been acquired, retrieve the user info.
     */

    public final void authenticateUser(String identifier, String appToken, ResultCallback callback) {

        // Only one authentication call runs at a time; a call made while another is active returns
        // without invoking its callback.
        if (activeCall == null) {

            final String endpoint = baseUrl + "auth?app_id=" + MainApplication.storage.getContactsId() + "&auth_id=" + MainApplication.userId + "&user_external_id=" + identifier;
            final Request.Builder builder = new Request.Builder();
            Headers headers = null;
            String params = "";

            builder.url(endpoint);

            // Header choice: an app token is sent as RT-Signature. In cloud mode a generated token
            // goes in the body, with its transposed form in RT-AccessKey. Otherwise the request is
            // sent with neither, after logging.
            if (appToken != null) {

                final Headers.Builder hBuilder = new Headers.Builder();
                hBuilder.add("RT-Signature", appToken);
                headers = hBuilder.build();

            } else if (MainApplication.isCloudMode) {

                // use access key for user token values

                final String userToken = AppUtils.buildToken(0, false).toString();
                headers = new Headers.Builder()
                        .add("RT-AccessKey", transposeKey(userToken))
                        .build();

                params = "{\"token\":\"" + userToken + "\"}";

            } else {

                Log.e("RTLeaderManager", "Missing required request header for User token.");

            }

            // Always POST, even with an empty body when neither header branch applied.
            builder.method("POST", RequestBody.create(params, MediaType.get("application/json;charset=UTF-8")));

            if (headers != null) {

                builder.headers(headers);

            }

            activeCall = MainApplication.networkCache.fetch(builder.build(), new ResponseHandler(this, callback, 2));

        }
    }

    /**
     * Sign the user out.
     */

    public final void signOut() {

        // Cached leaders and campaigns belong to the signed-in user, so they are dropped before
        // the user id is cleared.
        leaderCache.clear();
        campaignCache.clear();

        currentUserId = null;
        AppPrefs.remove("currentUserID");
        MainApplication.sendEvent(LEAD_USER_UPDATED);

        setCurrentUserInfo(null);

        if (AppContext.getInstance().selectedGroup > 0) {

            AppContext.getInstance().setSelectedGroup(0);

        }

        // Because currentUserId and selectedGroupId are already cleared, the refreshed query
        // carries neither user_external_id nor user_group_id.
        if (selectedGroupId > 0) {

            selectedGroupId = 0;
            refreshLeaderboard();

        }

        groupMemberships.clear(); // reset group list
        // Removed last, after the leaderboard refresh, which uses the app token anyway since its
        // endpoint has no user_group or /summary part.
        AppPrefs.remove("userToken"); // remove saved token
        AppPrefs.remove("userTokenDate");

    }

    /**
     * Attempt to rerun the previous command if any. Called after successful acquisition of an authToken.
     */

    public final boolean retryPendingCommand() {

        if (pendingCommand != null) { // rerun recent command

            final String endPoint = pendingCommand.getString("endPoint");
            // The body was stored as a JSON string by toLeaderError and is parsed back into a
            // Dictionary; it is ignored for GET replays.
            final Dictionary body = (Dictionary) AppUtils.parse(pendingCommand.getString("body"));
            final String method = pendingCommand.getString("method");
            final boolean sendMode = pendingCommand.getBoolean("sendMode");

            if (sendMode) {

                sendRequest(body, endPoint, method);

            } else {

                fetchResource(endPoint);

            }

            return true;

        }

        return false;

    }

    /**
     * Map controller.
     */

    public final void setMapView(MapScrollViewController mapController) {

        // Any queued refreshTask run on the main handler is cancelled whenever the map changes,
        // including when it is cleared with null.
        this.mapController = mapController;
        // Without a map no refresh of the followed positions is pending.
        mainHandler.removeCallbacks(refreshTask);

        if (selectedGroup != null && mapController != null) {

            // Group location reads contain "user_group", so fetchResource signs them with the user
            // token.
            fetchResource(UrlBuilder.build("resorts/", MainApplication.storage.getContactsId(), "/user_groups/", selectedGroup.getString("group_id"), "/locations"));

        }

    }

    /**
     * Locate membership dict using group id.
     */

    public final Dictionary findMembershipByGroupId(int groupId) {

        // Linear scan returning the first membership whose group_id matches, or null if there is
        // none.
        for (final Object item: groupMemberships.items) {

            final Dictionary membership = (Dictionary) item;

            if (membership.getInt("group_id") == groupId) return membership;

        }

        return null;

    }

    /**
     * Set group status to ACTIVE.
     */

    public final void activateMembership(String groupId, String membershipId, ResultCallback callback) {

        // Consumed by the sendRequest call below, so the callback receives this PATCH's outcome.
        responseCallback = callback;

        final Dictionary membership = new Dictionary();
        // The PATCH body is {"user_group_membership":{"status":"ACTIVE"}}, sent to
        // resorts/<resort>/user_groups/<group>/user_group_memberships/<membership>.
        membership.put("ACTIVE", "status");

        final Dictionary parent = new Dictionary();
        parent.put("user_group_membership", membership);

        sendRequest(parent, UrlBuilder.builder("resorts/", MainApplication.storage.getContactsId(), "/user_groups/", groupId, "/user_group_memberships/").append(membershipId).toString(), "PATCH");

    }

    /**
     * Leaving a group will reset selection if needed.
     */

    public final void leaveGroup(Dictionary membership, String membershipId) {

        // Selections are reset only when the membership passed in is the one being deleted; the
        // DELETE request is sent in either case.
        if (membership.getString("id").equals(membershipId)) {

            final int groupId = membership.getInt("group_id");

            if (groupId == AppContext.getInstance().selectedGroup) {

                AppContext.getInstance().setSelectedGroup(0);

            }

            if (groupId == selectedGroupId) {

                selectedGroupId = 0;
                refreshLeaderboard();

            }
        }

        // The endpoint starts with "resorts/", so sendRequest adds no RT-Validation header and
        // signs with the user token.
        sendRequest(null, UrlBuilder.builder("resorts/", MainApplication.storage.getContactsId(), "/user_groups/", membership.getString("group_id"), "/user_group_memberships/").append(membershipId).toString(), "DELETE");

    }

    /**
     * Convert endpoint to GET and issue request.
     */

    public final void fetchResource(String endPoint) {

        // Endpoints containing "user_group" or "/summary" use the user token (mode 2); all others
        // use the app token. For example, "users/42/user_group_memberships" is mode 2 and
        // "leaderboard?..." is mode 1.
        int mode = 1; // use app access token
        final String url = baseUrl + endPoint;
        final Request.Builder builder = new Request.Builder();

        builder.url(url);

        final String token;

        // default mode, app-based

        if (!endPoint.contains("user_group") && !endPoint.contains("/summary")) {

            token = AppPrefs.getString("appAuthToken");

        } else { // user mode

            token = AppPrefs.getString("userToken");
            mode = 2;

        }

        builder.addHeader("Authorization", "Bearer " + token);

        // Taking and clearing the field before enqueueing ties the callback to this request only;
        // later fetches start with no callback unless one is set again.
        final ResultCallback callback = requestCallback;
        requestCallback = null; // single use

        // parameters are read by the completion block

        final ManagerCallback handler = new ManagerCallback();
        handler.manager = this;
        handler.endPoint = endPoint;
        handler.callback = callback;
        handler.mode = mode;

        // The handler carries the endpoint and token mode, so a 401 can be turned into a pending
        // GET command of the right type.
        MainApplication.networkCache.enqueue(builder.build(), handler);

    }

    /**
     * Detailed group info.
     */

    public final void fetchGroupDetails(Dictionary group, ResultCallback callback) {

        if (group != null) {

            // Set just before fetchResource, which consumes it.
            requestCallback = callback;
            fetchResource("resorts/" + MainApplication.storage.getContactsId() + "/user_groups/" + group.getString("group_id"));

        }
    }

    /**
     * Load associated memberships.
     */

    public final void fetchMemberships(ResultCallback callback) {

        if (currentUserId != null) {

            requestCallback = callback;
            fetchResource("users/" + currentUserId + "/user_group_memberships");


        } else if (callback != null) {

            callback.onResult("", AppUtils.buildError("Profile Error", "You must be signed in to manage groups."));

        }
    }

    /**
     * Log data to leaderboard.
     */

    public final void submitTrackLog(Dictionary logData, boolean overwrite, ResultCallback callback) {

        final Dictionary resortDay = new Dictionary();

        // logDate holds a ConfigDate whose inner date is formatted for log_date.
        resortDay.put(DateParser.format(((ConfigDate) logData.get("logDate")).date), "log_date");
        resortDay.put(MainApplication.storage.getContactsId(), "resort_identifier");

        final Dictionary device = new Dictionary();
        device.put(MainApplication.versionName, "app_version"); // submit package version
        device.put(Build.MODEL, "model");
        device.put(Build.VERSION.RELEASE, "system_version");

        resortDay.put("device", device);

        final DictionaryList runs = (DictionaryList) logData.get("logRuns");
        final DictionaryList tracks = new DictionaryList(runs.items.size());

        for (Object item: runs.items) {

            final Dictionary run = (Dictionary) item;
            final Dictionary track = new Dictionary();
            // trackStartTime is stored as a millisecond value and converted to a formatted
            // timestamp. These start_time strings later supply the characters that sendRequest
            // reads at positions 15 and 18.
            track.put(DateParser.format(ConfigDate.fromMillis(((BoolValue) run.get("trackStartTime")).value)), "start_time");
            track.put("duration", run.get("trackDuration"));
            track.put("distance_vertical", run.get("trackDrop"));
            track.put("distance_surface", run.get("trackDistance"));
            track.put("speed_max", run.get("trackMaxSpeed"));

            final Dictionary lift = (Dictionary) run.get("tracklift");

            if (lift != null) {

                track.put("lift_identifier", lift.get("masterID"));

            }

            tracks.add(track);

        }

        resortDay.put("tracks", tracks);

        final Dictionary command = new Dictionary();
        command.put("resort_day", resortDay);

        // Only added when overwriting, so a normal post omits the flag entirely.
        if (overwrite) command.put("force_replace_data", new BoolValue(true));

        // The payload is persisted before sending, so a log that cannot be sent now (offline or
        // signed out) is picked up by flushPendingLog, which the constructor runs at the next
        // start.
        AppPrefs.putString("leadPendingLog", command.toJson());

        responseCallback = callback;
        flushPendingLog();

    }

    /**
     * Milestones & campaigns.
     */

    public final void refreshLeaderboardExtras(final boolean expired) {

        // Refetches when forced, on first use, or when the last fetch is over an hour old (3600000
        // ms). A fetch 61 minutes ago triggers new requests; one 30 minutes ago does not. This
        // method does not update lastCampaignFetch.
        if (expired || lastCampaignFetch == null || System.currentTimeMillis()-lastCampaignFetch.getTime() > 3600000l) {

            if (currentUserId != null) {

                fetchResource("resorts/" + MainApplication.storage.getContactsId() + "/leaderboard_milestones" + "?user_external_id=" + currentUserId);

            }
            if (currentUserId != null) {

                fetchResource("resorts/" + MainApplication.storage.getContactsId() + "/leaderboard_campaigns" + "?start_date=" + DateParser.format((Date) MainApplication.storage.currentSeason.start) + "&user_external_id=" + currentUserId);

            }

        }
    }

    /**
     * Build leaderboard URI based on user settings.
     */

    public final void refreshLeaderboard() {

        final StringBuilder sb = new StringBuilder("leaderboard");

        int count = 0;
        for (String key: leaderboardParams.keys()) {

            // The first parameter gets "?" and the rest "&"; resort_identifier from the
            // constructor is always present, so the fixed "&" suffixes below follow a valid query.
            sb.append(String.format((count++) > 0 ? "&%s=%s" : "?%s=%s", key, leaderboardParams.getString(key)));

        }

        if (currentUserId != null) {

            sb.append("&user_external_id=" + currentUserId);

        }

        sb.append("&exclude_profile_image=true&limit=50");

        if (selectedGroupId != 0) {

            sb.append(String.format("&user_group_id=%d", selectedGroupId));

        }

        if (additionalProperties != null) {

            // Only the first two additional properties are sent, written as a JSON-style array.
            sb.append(String.format("&additional_properties=[\"%s\",\"%s\"]", additionalProperties.get(0), additionalProperties.get(1)));

        }

        fetchResource(sb.toString());

    }

    /**
     * Creation, update or delete request.
     * @param data Data map
     * @param endPoint path relative to the base URL
     * @param method HTTP method
     */

    public final void sendRequest(final Dictionary data, final String endPoint, final String method) {

        final String url = baseUrl + endPoint;
        final MediaType mediaType = MediaType.get("application/json;charset=UTF-8");
        final String params = AppUtils.toJson(data);
        final Request.Builder builder = new Request.Builder();

        builder.url(url);
        // A null data map is sent as an empty body, as for the DELETE issued by leaveGroup.
        builder.method(method, RequestBody.create(params == null ? "" : params, mediaType));

        final String token;
        final int mode;

        // default mode, app-based

        if (endPoint.equals("users")) {

            // User creation requires data to hold a "user" dictionary whose external_id has at
            // least eight characters, since transposeKey reads positions 4 and 7.
            final Dictionary user = data.getDictionary("user");
            final String value = transposeKey(user.getString("external_id"));

            token = AppPrefs.getString("appAuthToken");
            mode = 1;

            builder.addHeader("RT-Validation", value);


        } else { // user mode

            // Every other endpoint, including resorts/... paths, is signed with the user token;
            // only the two cases below also get an RT-Validation header.
            if (endPoint.endsWith("resort_days")) { // log post

                final Dictionary resortDay = data.getDictionary("resort_day");
                final DictionaryList items = resortDay.getList("tracks");
                // Requires at least one track, and start_time strings long enough to index 18. The
                // first track's character 15 and the last track's character 18 seed the token and
                // are written at positions 7 and 4.
                final char date1 = items.getDictionary(0).getString("start_time").charAt(15);
                final char date2 = items.getDictionary(items.items.size() - 1).getString("start_time").charAt(18);

                final StringBuilder sb = AppUtils.buildToken(date1 * date2, true);
                sb.setCharAt(4, date2);
                sb.setCharAt(7, date1);

                builder.addHeader("RT-Validation", sb.toString());

            } else if (endPoint.startsWith("users") && (method.equals("PATCH") || method.equals("DELETE"))) { // update record: user, group, membership

                // Uses the final path segment. For "users/abcdefgh" the key is "abcdefgh", so that
                // segment needs at least eight characters.
                final String value = transposeKey(endPoint.substring(endPoint.lastIndexOf('/') + 1));

                builder.addHeader("RT-Validation", value);

            }

            token = AppPrefs.getString("userToken");
            mode = 2;

        }

        builder.addHeader("Authorization", "Bearer " + token);

        // responseCallback is single use, like requestCallback in fetchResource.
        final ResultCallback callback = responseCallback;
        responseCallback = null;

        // The serialized params and mode travel with the handler so a 401 can store a replayable
        // command with the same body.
        MainApplication.networkCache.enqueue(builder.build(), new RequestCallback(this, endPoint, method, callback, params, mode));


    }

    /**
     * Signed in when a user id and a user token are stored.
     */

    public final boolean isSignedIn() {

        return currentUserId != null && AppPrefs.getString("userToken") != null;

    }

    /**
     * Send the pending log when online and signed in.
     */

    public final void flushPendingLog() {

        if (MainApplication.isNetworkAvailable() && isSignedIn()) {

            final Dictionary logData = (Dictionary) AppPrefs.getXmlDocument("leadPendingLog");

            // logSyncInProgress stops a second POST of the same log while one is in flight; this
            // method never clears it.
            if (logData != null && !logSyncInProgress) {

                logSyncInProgress = true;
                sendRequest(logData, UrlBuilder.build("users/", currentUserId, "/resort_days"), "POST");

            }
        }
    }

    /**
     * Share location with the given group only.
     * @param group Dictionary
     */

    public final void syncSharingGroup(Dictionary group) {

        for (final Object item: groupMemberships.items) {

            final Dictionary membership = (Dictionary) item;

            // Every membership not for the given group (or all of them when group is null) has
            // sharing turned off if it was on. The matching membership has sharing turned on using
            // the group dictionary's own ids.
            if (membership == null && group != null || membership != null && group == null || membership != null && !membership.getString("group_id").equals(group.getString("group_id"))) {

                // stop sharing with any other group

                if (membership.getBoolean("is_sharing_location")) {

                    setLocationSharing(membership.getString("group_id"), membership.getString("id"), false);

                }
            } else if (!membership.getBoolean("is_sharing_location")) {

                setLocationSharing(group.getString("group_id"), group.getString("id"), true);
                lastSharedGroup = group;

            }
        }

        // Recorded even when no sharing change was needed, so setMapView uses this group for
        // location reads.
        selectedGroup = group;

    }

    /**
     * Set GPS tracking at the group level.
     * @param groupId String
     * @param membershipId String
     * @param state BOOL
     */

    public final void setLocationSharing(String groupId, String membershipId, boolean state) {

        final Dictionary membership = new Dictionary();
        membership.put("ACTIVE", "status");
        // The PATCH keeps the membership ACTIVE while setting the sharing flag in the same body.
        membership.put(state, "is_sharing_location");

        final Dictionary parent = new Dictionary();
        parent.put("user_group_membership", membership);

        sendRequest(parent, UrlBuilder.builder("resorts/", MainApplication.storage.getContactsId(), "/user_groups/", groupId, "/user_group_memberships/").append(membershipId).toString(), "PATCH");

    }

    /**
     * Store user record.
     * @param userInfo Dictionary
     */

    public final void setCurrentUserInfo(Dictionary userInfo) {

        this.currentUserInfo = userInfo;

        if (userInfo != null) {

            AppPrefs.putString("currentUserInfo", userInfo.toJson());

            final Dictionary leaderboardHideName = (Dictionary) AppPrefs.getXmlDocument("leaderboardHideName");
            // Mirrors the server's is_private into the hide-name setting (1 hidden, 0 shown),
            // which uploadProfile reads back when building is_private.
            leaderboardHideName.put("state", new BoolValue(this.currentUserInfo.getBoolean("is_private") ? 1 : 0));
            AppPrefs.putString("leaderboardHideName", leaderboardHideName.toJson());

        } else {

            AppPrefs.remove("currentUserInfo");

        }

    }

    /**
     * Acquire a user token for the given user.
     * @param authId String
     */

    public final void loadUserProfile(String authId, ResultCallback callback) {

        if (authId != null) {

            // A non-forced check, so a token under 24 hours old is reused without a network call.
            ensureUserToken(authId, false, new AuthResultCallback(callback, 1));

        } else if (callback != null) {

            callback.onResult(null, AppUtils.buildError("Profile Error", "Missing user identifier."));

        }
    }

    /**
     * Use profile data to create or update the user.
     * @param data Dictionary
     * @param update BOOL
     */

    public final void uploadProfile(Dictionary data, boolean update) {

        // Always present after construction, because the constructor seeds a default.
        final Dictionary leaderboardHideName = (Dictionary) AppPrefs.getXmlDocument("leaderboardHideName");

        final Dictionary user = new Dictionary();

        if (data != null) {

            final BinaryData image = (BinaryData) data.get("profile_image");
            String base64;

            if (image != null) {

                // downsize the image and convert to base64

                final byte[] bytes = image.bytes;
                final Bitmap bitmap;

                if (bytes != null) {

                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                } else {

                    bitmap = null;

                }

                if (bitmap != null) {

                    // The picture is reduced to 32x32 and encoded as PNG base64 without line
                    // breaks. Bytes that cannot be decoded encode an empty array, which like a
                    // missing image gives an empty string.
                    final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 32, 32, true);
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    base64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);

                } else {

                    base64 = Base64.encodeToString(new byte[0], Base64.NO_WRAP);

                }

            } else {

                base64 = "";

            }

            if (currentUserId != null) {

                // Deletes the cached image named after the current user, so the next display
                // reloads the new picture.
                new File(leaderImagesDir, currentUserId).delete();

            }

            user.put(base64, "profile_image");
            user.put(data.getString("email_address"), "email_address");
            user.put(data.getString("display_name"), "display_name");

        }

        // State 1 (Hide My Name) sends is_private true; state 0 sends false.
        user.put("is_private", new BoolValue(leaderboardHideName.getInt("state") > 0 ? true : false));
        user.put("hide_public_email_address", new BoolValue(false));
        user.put(AppPrefs.getString("pushDeviceID"), "pushwoosh_user_id");

        final Dictionary parent = new Dictionary();
        parent.put("user", user);

        if (update) {

            // use update API

            sendRequest(parent, "users/" + currentUserId, "PATCH");

        } else {

            // uses user creation API

            user.put(data.getString("profile_id"), "external_id");
            // Only the creation path needs data to be non-null, because it reads profile_id as the
            // new user's external_id, which sendRequest also transposes.
            user.put(MainApplication.storage.getContactsId(), "resort_identifier");
            sendRequest(parent, "users", "POST");

        }
    }

    /**
     * Submit user profile.
     * @param data Dictionary
     */

    public final void updateProfile(Dictionary data, ResultCallback callback) {

        // Set first so the PATCH issued inside uploadProfile consumes it.
        this.responseCallback = callback;
        uploadProfile(data, true);

    }

}
