// Stand-in for the resort's leaderboard REST API under api.skiapp.example/api/v1/ (part of StandInServer, which hands
// it those requests): it keeps users, user tokens, groups, memberships, posted day logs and the positions members
// share, and ranks users by a stat over the asked span. Campaigns and milestones answer empty lists. The app-token
// request (POST auth without user_external_id) stays with StandInServer.
package server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LeaderboardApi {
    static final String PREFIX = "api.skiapp.example/api/v1/";
    private final Map<String, JSONObject> users = new LinkedHashMap<>(); // by external id
    private final Map<String, String> userTokens = new HashMap<>(); // token -> external id
    private final Map<Integer, JSONObject> groups = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> memberships = new LinkedHashMap<>();
    private final Map<String, TreeMap<String, JSONArray>> logs = new HashMap<>(); // external id -> day -> tracks
    private final Map<String, JSONObject> positions = new HashMap<>(); // external id -> latitude, longitude, updated_at
    private int nextId = 1;

    /** The position another member's device last reported, shown to the groups the user shares location with. */
    public synchronized void reportPosition(String externalId, double latitude, double longitude) {
        positions.put(externalId, new JSONObject(Map.of("latitude", latitude, "longitude", longitude, "updated_at", iso(new Date()))));
    }

    /** Forgets every user token, as when they expire: the next request with one answers 401 EXPIRED_TOKEN. */
    public synchronized void expireUserTokens() {
        userTokens.clear();
    }

    /** Answers a request under /api/v1/ and returns true; false leaves it to StandInServer. */
    synchronized boolean handle(HttpExchange exchange, String method, String path, String query) throws IOException {
        if (!path.startsWith(PREFIX)) return false;
        Map<String, String> params = params(query);
        String route = path.substring(PREFIX.length());
        if (route.equals("auth") && !params.containsKey("user_external_id")) return false;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String caller = auth == null ? null : userTokens.get(auth.replace("Bearer ", ""));
        Object reply;
        int status = 200;
        try {
            String[] seg = route.split("/");
            if (route.equals("auth")) {
                boolean signed = exchange.getRequestHeaders().containsKey("RT-Signature") || exchange.getRequestHeaders().containsKey("RT-AccessKey");
                JSONObject user = users.get(params.get("user_external_id"));
                if (!signed) throw new ApiError(401, "MISSING_TOKEN");
                if (user == null) throw new ApiError(404, "No UserResortRegistration found with that external_id");
                String token = UUID.randomUUID().toString();
                userTokens.put(token, user.getString("external_id"));
                reply = new JSONObject().put("token", token).put("expiration", iso(new Date(System.currentTimeMillis() + 86_400_000L))).put("user", user);
            } else if (route.equals("users/check_display_name")) {
                reply = nameTaken(params.get("display_name"), null);
            } else if (route.equals("users/check_user_attributes")) {
                reply = new JSONObject().put("display_name_exists", nameTaken(params.get("display_name"), null))
                        .put("email_address_exists", emailTaken(params.get("email_address"), null));
            } else if (route.equals("users") && method.equals("POST")) {
                reply = createUser(new JSONObject(body).getJSONObject("user"));
            } else if (route.equals("leaderboard")) {
                reply = leaderboard(params, caller);
            } else if (seg[0].equals("users")) {
                if (caller == null || !caller.equals(seg[1])) throw new ApiError(401, "INVALID_TOKEN");
                if (seg.length == 2 && method.equals("PATCH")) reply = updateUser(caller, new JSONObject(body).getJSONObject("user"));
                else if (seg.length == 3 && seg[2].equals("user_group_memberships")) reply = membershipsOf(caller);
                else if (seg.length == 3 && seg[2].equals("resort_days")) reply = postDay(caller, new JSONObject(body));
                else throw new ApiError(404, "Not found");
            } else if (seg[0].equals("resorts") && seg.length == 3 && seg[2].startsWith("leaderboard_")) {
                reply = new JSONArray();
            } else if (seg[0].equals("resorts") && seg.length >= 3 && seg[2].equals("user_groups")) {
                if (caller == null) throw new ApiError(401, "INVALID_TOKEN");
                reply = groupRequest(method, seg, caller, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            } else {
                throw new ApiError(404, "Not found");
            }
        } catch (ApiError e) {
            status = e.status;
            reply = new JSONObject(Map.of("error", e.getMessage()));
        } catch (JSONException e) {
            status = 422;
            reply = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
        exchange.close();
        return true;
    }

    private JSONObject createUser(JSONObject fields) throws JSONException {
        String externalId = fields.optString("external_id");
        if (externalId.length() < 8) throw new ApiError(422, "Invalid external id");
        JSONObject user = users.get(externalId);
        if (user == null) {
            user = new JSONObject().put("id", nextId++).put("external_id", externalId).put("resort_identifier", fields.optString("resort_identifier"));
        }
        copyFields(externalId, fields, user);
        users.put(externalId, user);
        return user;
    }

    private JSONObject updateUser(String externalId, JSONObject fields) throws JSONException {
        JSONObject user = users.get(externalId);
        copyFields(externalId, fields, user);
        return user;
    }

    private void copyFields(String externalId, JSONObject fields, JSONObject user) throws JSONException {
        if (fields.has("display_name") && nameTaken(fields.getString("display_name"), externalId))
            throw new ApiError(422, "Display name has already been taken");
        if (fields.has("email_address") && emailTaken(fields.getString("email_address"), externalId))
            throw new ApiError(422, "Email address has already been taken");
        for (String key : new String[] {"display_name", "email_address", "is_private", "pushwoosh_user_id"}) {
            if (fields.has(key)) user.put(key, fields.get(key));
        }
        if (fields.has("profile_image")) user.put("has_profile_image", !fields.getString("profile_image").isEmpty());
    }

    private boolean nameTaken(String name, String except) {
        return taken("display_name", name, except);
    }

    private boolean emailTaken(String email, String except) {
        return taken("email_address", email, except);
    }

    private boolean taken(String key, String value, String except) {
        if (value == null || value.isEmpty()) return false;
        for (JSONObject user : users.values()) {
            if (!user.optString("external_id").equals(except) && value.equalsIgnoreCase(user.optString(key))) return true;
        }
        return false;
    }

    // A day's log replaces the one posted before for that day with force_replace_data, else adds its new tracks.
    private JSONObject postDay(String externalId, JSONObject command) throws JSONException {
        JSONObject day = command.getJSONObject("resort_day");
        String date = day.getString("log_date").substring(0, 10);
        JSONArray tracks = day.getJSONArray("tracks");
        TreeMap<String, JSONArray> days = logs.computeIfAbsent(externalId, k -> new TreeMap<>());
        JSONArray kept = command.optBoolean("force_replace_data") || !days.containsKey(date) ? new JSONArray() : days.get(date);
        List<String> starts = new ArrayList<>();
        for (int i = 0; i < kept.length(); i++) starts.add(kept.getJSONObject(i).getString("start_time"));
        for (int i = 0; i < tracks.length(); i++) {
            if (!starts.contains(tracks.getJSONObject(i).getString("start_time"))) kept.put(tracks.getJSONObject(i));
        }
        days.put(date, kept);
        return day;
    }

    // Users (or a group's active members) with a day in the span, best first by order_by.
    private JSONObject leaderboard(Map<String, String> params, String caller) throws JSONException {
        String from = params.getOrDefault("start_date", "0000-00-00").substring(0, 10);
        String to = params.getOrDefault("end_date", "9999-99-99").substring(0, 10);
        String orderBy = params.getOrDefault("order_by", "total_distance_vertical");
        List<String> people = new ArrayList<>(users.keySet());
        if (params.containsKey("user_group_id")) {
            int groupId = Integer.parseInt(params.get("user_group_id"));
            if (caller == null) throw new ApiError(401, "INVALID_TOKEN");
            if (member(groupId, caller) == null) throw new ApiError(404, "No user group found with that id");
            people.clear();
            for (JSONObject m : memberships.values()) {
                if (m.getInt("group_id") == groupId && m.getString("status").equals("ACTIVE")) people.add(m.getString("external_id"));
            }
        }
        List<JSONObject> rows = new ArrayList<>();
        for (String id : people) {
            JSONObject row = stats(id, from, to);
            if (row.getInt("total_days_skied") > 0) rows.add(row.put("total", row.getDouble(orderBy)));
        }
        rows.sort((a, b) -> Double.compare(b.optDouble("total"), a.optDouble("total")));
        JSONArray board = new JSONArray();
        JSONObject me = null;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.get(i).put("rank", String.valueOf(i + 1));
            if (i < Integer.parseInt(params.getOrDefault("limit", "50"))) board.put(row);
            if (row.getString("external_id").equals(params.get("user_external_id"))) me = row;
        }
        if (me == null && users.containsKey(params.get("user_external_id"))) {
            me = stats(params.get("user_external_id"), from, to).put("rank", "\u2013").put("total", 0);
        }
        return new JSONObject().put("user", me == null ? JSONObject.NULL : me).put("leaderboard", board);
    }

    private JSONObject stats(String externalId, String from, String to) throws JSONException {
        JSONObject user = users.get(externalId);
        double vertical = 0, surface = 0, duration = 0, speedMax = 0;
        int days = 0, tracks = 0;
        for (Map.Entry<String, JSONArray> day : logs.getOrDefault(externalId, new TreeMap<>()).subMap(from, true, to, true).entrySet()) {
            days++;
            for (int i = 0; i < day.getValue().length(); i++) {
                JSONObject track = day.getValue().getJSONObject(i);
                tracks++;
                vertical += track.optDouble("distance_vertical", 0);
                surface += track.optDouble("distance_surface", 0);
                duration += track.optDouble("duration", 0);
                speedMax = Math.max(speedMax, track.optDouble("speed_max", 0));
            }
        }
        return new JSONObject().put("external_id", externalId).put("urr_id", user.getInt("id")).put("display_name", user.optString("display_name"))
                .put("is_private", user.optBoolean("is_private")).put("force_hide_display_name", false)
                .put("has_profile_image", user.optBoolean("has_profile_image")).put("total_distance_vertical", vertical)
                .put("total_distance_surface", surface).put("speed_average", duration > 0 ? surface / duration : 0).put("speed_max", speedMax)
                .put("total_days_skied", days).put("total_tracks", tracks);
    }

    private Object groupRequest(String method, String[] seg, String caller, JSONObject body) throws JSONException {
        if (seg.length == 3 && method.equals("POST")) {
            String name = body.getJSONObject("user_group").optString("name").trim();
            if (name.isEmpty()) throw new ApiError(422, "Name can't be blank");
            for (JSONObject g : groups.values()) {
                if (g.getString("name").equalsIgnoreCase(name)) throw new ApiError(422, "Name has already been taken");
            }
            JSONObject group = new JSONObject().put("id", nextId++).put("name", name);
            groups.put(group.getInt("id"), group);
            addMember(group.getInt("id"), caller, true, "ACTIVE");
            return group;
        }
        int groupId = Integer.parseInt(seg[3]);
        JSONObject group = groups.get(groupId);
        if (group == null) throw new ApiError(404, "Could not find UserGroup with id " + groupId);
        JSONObject mine = member(groupId, caller);
        if (seg.length == 6 && seg[5].equals("bulk_add")) {
            if (mine == null || !mine.getBoolean("is_owner")) throw new ApiError(403, "Only the owner can add members");
            JSONArray emails = body.getJSONArray("member_emails");
            JSONArray added = new JSONArray();
            for (int i = 0; i < emails.length(); i++) {
                for (JSONObject user : users.values()) {
                    String id = user.getString("external_id");
                    if (emails.getString(i).equalsIgnoreCase(user.optString("email_address")) && member(groupId, id) == null) {
                        added.put(view(addMember(groupId, id, false, "PENDING_USER_ACCEPTANCE")));
                    }
                }
            }
            return new JSONObject().put("user_group_memberships", added);
        }
        if (seg.length == 6) {
            JSONObject m = memberships.get(Integer.parseInt(seg[5]));
            if (m == null || m.getInt("group_id") != groupId) throw new ApiError(404, "Could not find user group membership");
            boolean own = m.getString("external_id").equals(caller);
            if (method.equals("PATCH")) {
                if (!own) throw new ApiError(403, "You are trying to mutate a resource that belongs to another user");
                JSONObject fields = body.getJSONObject("user_group_membership");
                if (fields.has("status")) m.put("status", fields.getString("status"));
                if (fields.has("is_sharing_location")) m.put("is_sharing_location", fields.getBoolean("is_sharing_location"));
                return view(m);
            }
            if (!own && (mine == null || !mine.getBoolean("is_owner"))) throw new ApiError(403, "You are trying to mutate a resource that belongs to another user");
            memberships.remove(m.getInt("id"));
            return new JSONObject();
        }
        if (mine == null) throw new ApiError(404, "No user group found with that id");
        if (seg.length == 5 && seg[4].equals("locations")) {
            JSONArray list = new JSONArray();
            for (JSONObject m : memberships.values()) {
                String id = m.getString("external_id");
                if (m.getInt("group_id") == groupId && !id.equals(caller) && m.getBoolean("is_sharing_location") && positions.containsKey(id)) {
                    JSONObject p = new JSONObject(positions.get(id).toString());
                    list.put(p.put("display_name", users.get(id).optString("display_name")).put("name", users.get(id).optString("display_name")));
                }
            }
            return list;
        }
        if (method.equals("DELETE")) {
            if (!mine.getBoolean("is_owner")) throw new ApiError(403, "You are trying to mutate a resource that belongs to another user");
            groups.remove(groupId);
            memberships.values().removeIf(m -> m.optInt("group_id") == groupId);
            return new JSONObject();
        }
        JSONArray members = new JSONArray();
        for (JSONObject m : memberships.values()) {
            if (m.getInt("group_id") == groupId) {
                members.put(new JSONObject(view(m).toString()).put("display_name", users.get(m.getString("external_id")).optString("display_name")));
            }
        }
        return new JSONObject(group.toString()).put("user_group_memberships", members);
    }

    private JSONObject addMember(int groupId, String externalId, boolean owner, String status) throws JSONException {
        JSONObject m = new JSONObject().put("id", nextId++).put("group_id", groupId).put("external_id", externalId)
                .put("is_owner", owner).put("is_sharing_location", false).put("status", status);
        memberships.put(m.getInt("id"), m);
        return m;
    }

    private JSONObject member(int groupId, String externalId) throws JSONException {
        for (JSONObject m : memberships.values()) {
            if (m.getInt("group_id") == groupId && m.getString("external_id").equals(externalId)) return m;
        }
        return null;
    }

    private JSONArray membershipsOf(String externalId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject m : memberships.values()) {
            if (m.getString("external_id").equals(externalId)) list.put(view(m));
        }
        return list;
    }

    private JSONObject view(JSONObject m) throws JSONException {
        return new JSONObject().put("id", m.getInt("id")).put("group_id", m.getInt("group_id"))
                .put("group_name", groups.get(m.getInt("group_id")).getString("name")).put("is_owner", m.getBoolean("is_owner"))
                .put("is_sharing_location", m.getBoolean("is_sharing_location")).put("status", m.getString("status"));
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String iso(Date date) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(date);
    }

    private static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
