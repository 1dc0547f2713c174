package app.core2;

import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import app.analytics.DispatchTask;
import app.analytics.SwitchTask;
import app.support.TaggedHolder;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import overlay.GpxWriter;
import plist.BinaryData;
import plist.BoolValue;
import plist.ConfigDate;
import plist.Dictionary;

// Posts a ski day to Strava as a GPX activity: OAuth authorization (the redirect comes back to
// MainActivity), token refresh, upload, then DispatchTask/SwitchTask poll the upload status.
public final class StravaUploader {
    public static StravaUploader instance;

    // noteTag = the Exception
    public static final String stravaErrorAction = ".stravaError";
    public static final String stravaAuthorizedAction = ".stravaAuthorized";
    public static final String uploadEvent = ".stravaUpload";

    // the Strava API application of the app (string resources)
    public final String clientId = MainApplication.getStringByName("strava_client_id");
    public final String clientSecret = MainApplication.getStringByName("strava_client_secret");

    // token reply (access_token, refresh_token, expires_at), pref stravaData
    public Dictionary tokenData;
    // reply to the last upload (id_str, status), pref stravaLastPost
    public Dictionary lastPost;
    // a day waiting for the authorization or a new token
    public Dictionary pendingUpload;

    public StravaUploader() {
        tokenData = (Dictionary) AppPrefs.getXmlDocument("stravaData");
        lastPost = (Dictionary) AppPrefs.getXmlDocument("stravaLastPost");
        if (lastPost == null)
            lastPost = new Dictionary();
        // activity type option documents, from the bundled plists
        AppPrefs.setDefaultIfAbsent("stravaWinterType", "StravaWinterTypes");
        AppPrefs.setDefaultIfAbsent("stravaSummerType", "StravaSummerTypes");
    }

    public static StravaUploader getInstance() {
        if (instance == null)
            instance = new StravaUploader();
        return instance;
    }

    // Opens Strava's authorization page; it redirects to <app_urlScheme>://alpine-studio.example?state=…&code=…
    // with the state kept in pref stravaAuthState, which MainActivity checks before the code is exchanged.
    public void openAuthorization() {
        String state = UUID.randomUUID().toString();
        AppPrefs.putString("stravaAuthState", state);
        Uri uri = Uri.parse("https://www.strava.com/oauth/mobile/authorize").buildUpon()
                .appendQueryParameter("state", state)
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", MainApplication.getStringByName("app_urlScheme") + "://alpine-studio.example")
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("approval_prompt", "auto")
                .appendQueryParameter("scope", "activity:write,read")
                .build();
        new CustomTabsIntent.Builder().build().launchUrl(MainApplication.currentActivity, uri);
    }

    // POSTs to the token endpoint (the grant is in url); the reply is DispatchTask type 12.
    public void requestToken(String body, String url) {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(body, MediaType.get("application/x-www-form-urlencoded")))
                .build();
        send(request, url);
    }

    // Uploads the enabled runs of a day as GPX. Without a token Strava is authorized first, with an
    // expired one the token is refreshed first; the day is posted afterwards.
    public void postToStrava(Dictionary log) {
        if (tokenData == null) {
            pendingUpload = log;
            openAuthorization();
            return;
        }
        if (tokenData.getLong("expires_at") < System.currentTimeMillis() / 1000) {
            pendingUpload = log;
            requestToken("", "https://www.strava.com/oauth/token?client_id=" + clientId + "&client_secret=" + clientSecret
                    + "&refresh_token=" + tokenData.getString("refresh_token") + "&grant_type=refresh_token");
            return;
        }
        StringBuilder gpx = new StringBuilder(AppUtils.readAsset("gpx_prefix.txt"));
        String pointFormat = AppUtils.readAsset("gpx_trackpoint.txt");
        ArrayList points = log.getList("logPoints").items;
        GpxWriter reader = new GpxWriter();
        int segment = 0;
        for (Dictionary run : log.getList("logRuns").items) {
            if (!run.getBoolean("trackEnabled"))
                continue;
            Dictionary lift = (Dictionary) run.get("tracklift");
            gpx.append(String.format("<trk><name>%s</name><number>%d</number><trkseg>\n", lift != null ? lift.getString("name") : "Unknown Lift", segment++));
            int end = (int) ((BoolValue) run.get("trackEndPoint")).longValue;
            for (int i = (int) ((BoolValue) run.get("trackStartPoint")).longValue; i <= end; i++) {
                reader.read((BinaryData) points.get(i));
                gpx.append(String.format(pointFormat, reader.point.latitude, reader.point.longitude, reader.elevation,
                        DateParser.formatTime(ConfigDate.fromMillis(reader.time * 1000)), ((double) reader.distance / 32)));
            }
            gpx.append("</trkseg></trk>\n");
        }
        gpx.append("</gpx>");

        // the activity type chosen on the track detail (option document: values + state)
        Dictionary types = (Dictionary) AppPrefs.getXmlDocument(MainApplication.storage.summer ? "stravaSummerType" : "stravaWinterType");
        String type = ((Dictionary) types.get("values")).getString(String.format("%d", types.getInt("state"))).replace(" ", "");
        String name = DeviceRegistry.dayLabel(log) + " at " + MainApplication.storage.getResortName();
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("data_type", "gpx")
                .addFormDataPart("activity_type", type)
                .addFormDataPart("name", name)
                .addFormDataPart("file", DeviceRegistry.toLogName(log.get("logDate")).replace(".plist", ".gpx"),
                        RequestBody.create(gpx.toString(), MediaType.get("application/gpx+xml")))
                .build();
        String url = "https://www.strava.com/api/v3/uploads";
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + tokenData.getString("access_token"))
                .post(body)
                .build();
        MainApplication.showSpinner("Posting to Strava…");
        send(request, url);
    }

    // The JSON reply goes to DispatchTask type 12 (payload: the url and this uploader), a failure to
    // SwitchTask 11 (a Strava error broadcast).
    private void send(Request request, String url) {
        NetworkCache.enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MainApplication.mainHandler.post(() -> {
                    MainApplication.showSpinner((String) null);
                    new SwitchTask(e, 11).run();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                Object reply = null;
                try {
                    reply = AppUtils.parse(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (response.isSuccessful() && reply instanceof Dictionary)
                    MainApplication.mainHandler.post(new DispatchTask(new TaggedHolder(url, 21, StravaUploader.this), reply, 12, false));
                else {
                    Exception error = new Exception(reply instanceof Dictionary
                            ? ((Dictionary) reply).getString("message") : "HTTP " + response.code());
                    MainApplication.mainHandler.post(() -> {
                        MainApplication.showSpinner((String) null);
                        new SwitchTask(error, 11).run();
                    });
                }
            }
        });
    }
}
