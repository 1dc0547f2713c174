// Stand-in for Strava's API (www.strava.com), which can't be had here; StandInServer hands it the requests for that
// host. It knows one API application (the app's client id and secret), issues authorization codes on the mobile
// authorize page (a redirect to the redirect_uri with ?code=), exchanges a code or a refresh token for tokens, takes
// GPX uploads from a bearer of a valid access token, and reads each upload's track points when its status is asked:
// the first status check finds it still processing, a later one ready (or failed, for a file without track points).
package server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StravaApi {
    static final String CLIENT_ID = "48213";
    static final String CLIENT_SECRET = "alpineresort-strava-secret";
    private static final String PROCESSING = "Your activity is still being processed.";

    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    /** Uploads by id: the form fields sent (data_type, activity_type, name, file) and the status. */
    public final Map<String, Map<String, String>> uploads = new ConcurrentHashMap<>();

    void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        if (path.equals("www.strava.com/oauth/mobile/authorize") && CLIENT_ID.equals(query.get("client_id"))) {
            String code = UUID.randomUUID().toString();
            codes.add(code);
            // This stub redirects at once with no consent step, ignores the requested scope and
            // does not check redirect_uri, and always reports read,activity:write; Strava shows
            // the athlete an approval page, checks redirect_uri against the application's callback
            // domain and reports the scopes the athlete granted.
            exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?state=" + query.getOrDefault("state", "") + "&code=" + code + "&scope=read,activity:write");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if (method.equals("POST") && path.equals("www.strava.com/oauth/token")) {
            token(exchange, query);
        } else if (!path.startsWith("www.strava.com/api/v3/uploads")) {
            reply(exchange, 404, "{\"message\":\"Record Not Found\"}");
        } else if (!authorized(exchange)) {
            reply(exchange, 401, "{\"message\":\"Authorization Error\",\"errors\":[{\"resource\":\"Athlete\",\"field\":\"access_token\",\"code\":\"invalid\"}]}");
        } else if (method.equals("POST") && path.equals("www.strava.com/api/v3/uploads")) {
            upload(exchange, body);
        } else {
            Map<String, String> upload = uploads.get(path.substring(path.lastIndexOf('/') + 1));
            if (upload == null) {
                reply(exchange, 404, "{\"message\":\"Record Not Found\"}");
            } else {
                process(upload);
                reply(exchange, 200, status(upload));
            }
        }
    }

    private void token(HttpExchange exchange, Map<String, String> query) throws IOException {
        String grant = query.get("grant_type");
        boolean granted = CLIENT_ID.equals(query.get("client_id")) && CLIENT_SECRET.equals(query.get("client_secret"))
                && ("authorization_code".equals(grant) ? codes.remove(query.getOrDefault("code", ""))
                : "refresh_token".equals(grant) && refreshTokens.contains(query.getOrDefault("refresh_token", "")));
        if (!granted) {
            reply(exchange, 400, "{\"message\":\"Bad Request\",\"errors\":[{\"resource\":\"Application\",\"field\":\"" + grant + "\",\"code\":\"invalid\"}]}");
            return;
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() / 1000 + 6 * 3600;
        accessTokens.put(access, expires);
        if ("refresh_token".equals(grant)) refreshTokens.remove(query.get("refresh_token"));
        refreshTokens.add(refresh);
        reply(exchange, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                + "\",\"expires_at\":" + expires + ",\"expires_in\":21600}");
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Long expires = header == null ? null : accessTokens.get(header.replace("Bearer ", ""));
        return expires != null && expires > System.currentTimeMillis() / 1000;
    }

    // A multipart/form-data upload: its fields are kept, the file is read on the first status check.
    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields = new HashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.UTF_8).split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
            if (split < 0 || name < 0) continue;
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(split + 4, part.length() - 2));
        }
        // Only gpx is accepted here, whereas Strava also takes fit and tcx files and their gzipped
        // forms.
        if (!"gpx".equals(fields.get("data_type")) || fields.get("file") == null) {
            reply(exchange, 400, "{\"message\":\"Bad Request\",\"errors\":[{\"resource\":\"Upload\",\"field\":\"data_type\",\"code\":\"invalid\"}]}");
            return;
        }
        String id = Integer.toString(1000 + uploads.size());
        fields.put("id", id);
        fields.put("status", PROCESSING);
        uploads.put(id, fields);
        reply(exchange, 201, status(fields));
    }

    // Processing ends on the second status check: a track with points becomes an activity.
    private void process(Map<String, String> upload) {
        // Strava finishes processing on its own schedule, not after a set number of status checks
        // as here.
        if (!PROCESSING.equals(upload.get("status")) || upload.put("checked", "1") == null) return;
        int points = upload.get("file").split("<trkpt ", -1).length - 1;
        upload.put("points", Integer.toString(points));
        upload.put("status", points > 1 ? "Your activity is ready." : "There was an error processing your activity.");
        if (points > 1) upload.put("activity_id", Integer.toString(5000 + Integer.parseInt(upload.get("id"))));
        else upload.put("error", upload.get("name") + ": the file holds no track.");
    }

    private static String status(Map<String, String> upload) {
        return "{\"id\":" + upload.get("id") + ",\"id_str\":\"" + upload.get("id") + "\",\"external_id\":\"" + upload.get("name")
                + "\"," + (upload.containsKey("error") ? "\"error\":\"" + upload.get("error") + "\"," : "")
                + "\"status\":\"" + upload.get("status") + "\",\"activity_id\":" + upload.getOrDefault("activity_id", "null") + "}";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
