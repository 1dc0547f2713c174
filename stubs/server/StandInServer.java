// Stand-in for the resort's servers (*.skiapp.example, webcams.example, the leaderboard API under /api/v1/), which
// can't be had here: one HTTP server on 127.0.0.1. It serves the feed files a run or test hands it and issues app
// auth tokens. By default it serves the fictional resort's feed files under stubs/server/feeds/<host>/<path> (a
// request's query is not part of the file name); what a run or test hands it with serve() comes first. redirect() is an OkHttp interceptor that sends every request of the app's client to it, whatever the
// host, so the app's URLs stay as written.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;

public final class StandInServer {
    /** The resort's feed files, one folder per host. */
    public static final File FEEDS = new File("stubs/server/feeds");
    private final HttpServer http;
    private final Map<String, byte[]> feeds = new ConcurrentHashMap<>();
    /** What remove() leaves for a url: no answer. */
    private static final byte[] NONE = new byte[0];
    /** The resort's e-mail collection endpoint (settings addressCollectionDictionary url) and what was posted to it. */
    public static final String ADDRESS_COLLECTION = "api.skiapp.example/addresses";
    public final List<String> addresses = new CopyOnWriteArrayList<>();
    /** "METHOD host/path?query" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** "host/path" of every request answered 304 Not Modified, in order. */
    public final List<String> notModified = new CopyOnWriteArrayList<>();
    /** The leaderboard API under /api/v1/. */
    public final LeaderboardApi api = new LeaderboardApi();
    /** Strava's API (www.strava.com): tokens and uploads. */
    public final StravaApi strava = new StravaApi();

    public StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Serves body for a GET of url; a url without a query also answers the same path with any query. */
    public void serve(String url, String body) {
        HttpUrl u = HttpUrl.get(url);
        feeds.put(u.host() + u.encodedPath() + (u.encodedQuery() == null ? "" : "?" + u.encodedQuery()),
                body.getBytes(StandardCharsets.UTF_8));
    }

    /** Drops what is served for url, its feed file's answer too: its requests answer 404. */
    public void remove(String url) {
        HttpUrl u = HttpUrl.get(url);
        feeds.put(u.host() + u.encodedPath() + (u.encodedQuery() == null ? "" : "?" + u.encodedQuery()), NONE);
    }

    public Interceptor redirect() {
        return chain -> {
            HttpUrl u = chain.request().url();
            HttpUrl local = new HttpUrl.Builder().scheme("http").host("127.0.0.1").port(http.getAddress().getPort())
                    .addPathSegment(u.host()).addEncodedPathSegments(u.encodedPath().substring(1))
                    .encodedQuery(u.encodedQuery()).build();
            return chain.proceed(chain.request().newBuilder().url(local).build());
        };
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        if (method.equals("POST") && path.equals(ADDRESS_COLLECTION)) {
            keepAddress(exchange);
            return;
        }
        if (api.handle(exchange, method, path, query)) return;
        if (path.startsWith("www.strava.com/")) {
            strava.handle(exchange, path, StravaApi.query(query));
            return;
        }
        exchange.getRequestBody().readAllBytes();
        byte[] body;
        int missing = 404;
        if (method.equals("POST") && path.equals("api.skiapp.example/api/v1/auth")) {
            body = token(exchange);
            missing = 401;
        } else {
            body = feeds.get(path + (query == null ? "" : "?" + query));
            if (body == null) body = feeds.get(path);
            if (body == null) body = feedFile(path);
            if (body == NONE) body = null;
        }
        if (body != null && method.equals("GET")) {
            // An entity tag per body: a request that names the current one is answered 304 Not Modified.
            String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                notModified.add(path);
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
        }
        exchange.sendResponseHeaders(body == null ? missing : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] feedFile(String path) throws IOException {
        File file = new File(FEEDS, path);
        return file.isFile() && file.getCanonicalPath().startsWith(FEEDS.getCanonicalPath()) ? Files.readAllBytes(file.toPath()) : null;
    }

    private void keepAddress(HttpExchange exchange) throws IOException {
        addresses.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    // An app token for a request signed with an attestation token (RT-Signature) or a cloud access key; valid a day.
    private static byte[] token(HttpExchange exchange) {
        if (!exchange.getRequestHeaders().containsKey("RT-Signature") && !exchange.getRequestHeaders().containsKey("RT-AccessKey")) {
            return null;
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiration = iso.format(new Date(System.currentTimeMillis() + 86_400_000L));
        return ("{\"token\":\"" + UUID.randomUUID() + "\",\"expiration\":\"" + expiration + "\"}").getBytes(StandardCharsets.UTF_8);
    }
}
